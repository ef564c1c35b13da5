package com.cyderex.xsd.objects;

/**
 * Interfaccia per la definizione di una proprieta' che contiene un valore.
 */
public interface IXsdValueProperty extends IXsdProperty {

	/**
	 * Restituisce il singolo valore della proprieta'
	 * @return valore della proprieta'
	 */
	Object getValue() throws Exception;
	
	/**
	 * Imposta il valore della proprieta'
	 * @param value valore da impostare
	 */
	void setValue(Object value) throws Exception;

}
