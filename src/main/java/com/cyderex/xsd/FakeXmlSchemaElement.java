package com.cyderex.xsd;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaElement;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaType;

import javax.xml.namespace.QName;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * The purpose of this class is create an artificial XmlSchemaElement to be used
 * as an object container for an XmlSchemaType.
 * 
 * In order to do so we have to define an artificial QName for this object.
 * 
 * 
 */
public class FakeXmlSchemaElement extends XmlSchemaElement
{
    /**
     * Creates a new FakeXmlSchemaElement.
     * 
     * The element is an hypotetical optional element with at most one
     * occurrence and a QName composed of the given namespace, the given
     * prefix or a generated one if prefix is null or empty, and localName.
     * 
     * @param prefix
     *            the prefix to use for the containing element
     * @param localName
     *            the localname of the containing element
     * @param namespaceURI
     *            the namespace to use for the containing element
     * @param xmlSchemaType
     *            the xmlSchemaType of the containing element
     */
    public FakeXmlSchemaElement(String prefix, String localName,
            String namespaceURI, XmlSchemaType xmlSchemaType)
    {
        // Generate a QName: the QName is essentially an element name, so the
        // localName is completely arbitrary.

        QName qname = new QName(namespaceURI, localName, StringUtils
                .defaultIfEmpty(prefix, "ns" + this.hashCode()));

        // The name and the QName share localName. The QName prefix falls back to "ns" plus this
        // object's hash code when none is given.
        setName(localName);

        setQName(qname);

        setType(xmlSchemaType);

        setSchemaTypeName(XsdHelper.getQName(xmlSchemaType));

        // With minOccurs 0 and maxOccurs 1 the wrapper is optional and single, so ObjectInfo
        // reports it as neither mandatory nor many.
        setMinOccurs(0);

        setMaxOccurs(1);

    }

}
