package com.cyderex.xsd.objects;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchema;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;

import java.util.List;

/**
 * Interfaccia per la gestione delle informazioni di modellazione di un oggetto da salvare
 * 
 */
public interface IXsdObject {

	/**
	 * Restituisce le proprieta' dell'oggetto.
	 * 
	 * @return lista di proprieta'
	 */
	List<IXsdProperty> getProperties() throws Exception;

	/**
	 * Restituisce una singola proprieta'
	 * 
	 * @param mappingName mapping name della proprieta' da ricercare
	 * 
	 * @return proprieta' cercata
	 */
	IXsdProperty getProperty(String mappingName) throws Exception;

	/**
	 * Restituisce il singolo oggetto persistente
	 * 
	 * @return oggetto persistente
	 */
	Object getPersistentBean() throws Exception;

	/**
	 * Restituisce lo xsdObject utilizzato in compilazione
	 * 
	 * @return xsd object
	 */
	XmlSchemaObject getXmlSchemaObject();
	
	/**
	 * Restituisce lo schema dell'oggetto
	 * 
	 * @return schema 
	 */
	XmlSchema getXmlSchema();
	
	/**
	 * Restituisce la collezione di schemi dell'oggetto
	 * 
	 * @return collezione di schemi
	 */
	XmlSchemaCollection getXmlSchemaCollection();

	/**
	 * Salva le proprieta' dell'oggetto nello store
	 * 
	 * @throws Exception
	 */
	void save() throws Exception;
	
}
