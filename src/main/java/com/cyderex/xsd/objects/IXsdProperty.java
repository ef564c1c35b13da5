package com.cyderex.xsd.objects;

import com.cyderex.xsd.XsdPath;

/**
 * Interfaccia per la definizione di una proprieta' riferita ad un entita'.
 */
public interface IXsdProperty {

	/**
	 * Restituisce il percorso xsd della proprieta'
	 * 
	 * @return percorso xsd della proprieta'
	 */
	XsdPath getXsdPath();
	
	/**
	 * Restituisce il mapping name della proprieta'
	 * 
	 * @return mapping name della proprieta'
	 */
	String getMappingName();
}
