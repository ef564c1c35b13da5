package com.cyderex.lib.apache.ws.commons.schema;

/**
 * The &lt;selector&gt; and &lt;field&gt; element
 */
public class XmlSchemaXPath extends XmlSchemaAnnotated
{

    /**
     * Holds the raw XPath text of a selector or field exactly as set. It may be null.
     */
    String xpath;

    /**
     * Creates a new instance of XmlSchemaXPath
     */
    public XmlSchemaXPath()
    {
    }

    /**
     * Returns the XPath expression.
     * 
     * @return value of field
     */
    public String getXPath()
    {
        return xpath;
    }

    /**
     * Sets the XPath expression.
     */
    public void setXPath(String xpath)
    {
        this.xpath = xpath;
    }

}
