/*
 * Severity enumeration with two allowed names, error and warning, held in one static array shared
 * by every instance.
 */
package com.cyderex.lib.apache.ws.commons.schema;

/**
 * Class for enumerated severity types
 */
public class XmlSeverityType extends com.cyderex.lib.apache.ws.commons.schema.constants.Enum
{

    static String[] members = new String[] { "error", "warning" };

    /**
     * Constructor for XmlSeverityType
     */
    public XmlSeverityType()
    {
    }

    public XmlSeverityType(String value)
    {
        super(value);
    }

    /**
     * Hands out the shared array rather than a copy.
     */
    public String[] getValues()
    {
        return members;
    }
}
