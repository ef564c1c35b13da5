package com.cyderex.xsd.objects;

import java.util.List;

/**
 * Interfaccia per la definizione di una proprieta' riferita ad un oggetto connesso ad un altro oggetto
 * attraverso una associazione. 
 */
public interface IXsdObjectProperty extends IXsdProperty {

    /**
     * Restituisce true se l'associazione e' 1 a N
     * 
     * @return 
     */
    boolean isCollection();

    /**
     * Restituisce gli oggetti associati alla proprieta'.
     * 
     * @return Lista degli oggetti associati 
     */
    List<? extends IXsdObject> getTargetXsdObjects() throws Exception;

    /**
     * Restituisce l'oggetto associato alla proprieta'.
     * 
     * @return Oggetto associato.
     */
    IXsdObject getTargetXsdObject() throws Exception;

    /**
     * Crea un nuovo oggetto connesso alla proprietà. Se la propriata è una collezione
     * aggiunge l'oggetto creato alla lista di oggetti connessi.
     * 
     * @return l'oggetto creato
     */
    IXsdObject createObject() throws Exception;

    /**
     * Salva le proprieta' relative alle associazioni 1 a 1 e 1 a N.
     * 
     * @throws Exception
     */
    void save() throws Exception;
}
