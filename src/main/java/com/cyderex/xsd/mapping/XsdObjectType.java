/*
 * Enumerates the kinds of schema object a mapping name can end with, each carrying a display name
 * and its bracketed suffix. Lookups go from a display name, from a schema object's class, or from
 * the suffix on a mapping name. removeSuffix strips that suffix.
 */
package com.cyderex.xsd.mapping;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaAttribute;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaChoice;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaComplexType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaElement;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSequence;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleType;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public enum XsdObjectType {
    ELEMENT("Element"), ATTRIBUTE("Attribute"), COMPLEX_TYPE("ComplexType"), SIMPLE_TYPE("SimpleType"), SEQUENCE(
            "Sequence"), CHOICE("Choice");

    /**
     * Holds the display form such as "ComplexType", which differs from the constant name
     * COMPLEX_TYPE that name() returns.
     */
    public final String name;
    public final String suffix;

    /**
     * Enum constants are built before static fields are set, so the map is filled in the static
     * block rather than in the constructor.
     */
    private static final Map<String, XsdObjectType> TYPES_BY_NAME = new HashMap<String, XsdObjectType>();

    static {
        for (XsdObjectType type : values()) {
            TYPES_BY_NAME.put(type.name, type);
        }
    }

    XsdObjectType(String name) {
        this.name = name;
        // The suffix wraps the name in brackets, e.g. "[Element]".
        this.suffix = "[" + name + "]";
    }

    /**
     * Exact, case-sensitive lookup by display name; unknown names give null.
     */
    public static XsdObjectType get(String name) {
        return TYPES_BY_NAME.get(name);
    }

    /**
     * The first matching instanceof check wins; objects of any other kind give null.
     */
    public static XsdObjectType get(XmlSchemaObject obj) {
        if (obj instanceof XmlSchemaElement) {
            return ELEMENT;
        }
        if (obj instanceof XmlSchemaAttribute) {
            return ATTRIBUTE;
        }
        if (obj instanceof XmlSchemaComplexType) {
            return COMPLEX_TYPE;
        }
        if (obj instanceof XmlSchemaSimpleType) {
            return SIMPLE_TYPE;
        }
        if (obj instanceof XmlSchemaSequence) {
            return SEQUENCE;
        }
        if (obj instanceof XmlSchemaChoice) {
            return CHOICE;
        }
        return null;
    }

    public static String removeSuffix(String name) {
        if (name.endsWith("]")) {
            return StringUtils.substringBeforeLast(name, "[");
        }
        return name;
    }

    /**
     * Takes the text between the last '[' and the final ']', so "Order/Line[Element]" gives
     * ELEMENT. A missing trailing ']' or an unknown name gives null.
     */
    public static XsdObjectType getBySuffix(String name) {
        if (name.endsWith("]")) {
            name = StringUtils.substringAfterLast(name, "[");
            name = StringUtils.substringBeforeLast(name, "]");
            return get(name);
        }
        return null;
    }
}
