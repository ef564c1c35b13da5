/*
 * Attribute use enumeration whose allowed names come from one static array shared by all
 * instances.
 */
package com.cyderex.lib.apache.ws.commons.schema;

/**
 * Class for enumerating the use attribute
 */
public class XmlSchemaUse extends com.cyderex.lib.apache.ws.commons.schema.constants.Enum
{

    static String[] members = new String[] { "none", "optional", "prohibited",
            "required" };

    public XmlSchemaUse()
    {
    }

    public XmlSchemaUse(String value)
    {
        super(value);
    }

    /**
     * Returns the shared array itself, so changing an entry affects every instance.
     */
    public String[] getValues()
    {
        return members;
    }
}
