package com.cyderex.lib.apache.ws.commons.schema.extensions;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;

import javax.xml.namespace.QName;

import org.w3c.dom.Node;

/**
 * An extension deserializer that is applied to DOM elements.
 */
public interface ExtensionDeserializer
{

    /**
     * Deserialize the extension in the context of the {@link XmlSchemaObject}.
     * 
     * @param xsObject that holds this extension
     * @param elementType the name of the extension element
     * @param node the DOM node to be processed
     */
    void deserialize(XmlSchemaObject xsObject, QName elementType, Node node);
}
