package com.cyderex.lib.apache.ws.commons.schema.extensions;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;

import org.w3c.dom.Node;

/**
 * An extension serializer that is applied to schema objects.
 * <br>
 * For each extension instance a corresponding XML element is serialized.
 */
public interface ExtensionSerializer
{
    /**
     * Serialize the extension.
     * 
     * @param xsObject the <code>XmlSchemaObject</code> that holds this extension
     * @param extensionClass a particular implementation of the <code>XmlSchemaObject</code> interface.
     * @param parent the parent node that the serizalized elements should be attached to.
     */
	void serialize(XmlSchemaObject xsObject, Class extensionClass, Node parent);
}
