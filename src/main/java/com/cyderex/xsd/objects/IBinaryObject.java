package com.cyderex.xsd.objects;

import java.io.InputStream;

/**
 * Interfaccia da implementare per la gestione di oggetti binari
 *
 */
public interface IBinaryObject {
	
	/**
	 * Restituisce il nome dell'oggetto binario
	 * 
	 * @return nome oggetto binario
	 */
	String getName();

	/**
	 * Imposta in lettura il cursore relativo al binario per un oggetto
	 * 
	 * @return cursore al binario in input
	 */
	InputStream getInputStream() throws Exception;

}
