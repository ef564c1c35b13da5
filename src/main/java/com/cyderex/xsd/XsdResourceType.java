/*
 * Kinds of schema resource, each with a stored value and a display label, found by value through a
 * map built once when the class loads.
 */
package com.cyderex.xsd;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public enum XsdResourceType {

	XML_SCHEMA("", "XML Schema"), EMBEDDED_WADL_SCHEMA("embeddedWadlSchema", "Embedded WADL Schema"),
	EMBEDDED_WSDL_SCHEMA("embeddedWsdlSchema",
			"Embedded WSDL Schema");

	public static final String[] LABELS;
	public static final String[] VALUES;
	public static final XsdResourceType DEFAULT_VALUE;
	private static final Map<String, XsdResourceType> ENUM_ENTRIES_BY_VALUE;
	public final String value;
	public final String label;

	private XsdResourceType(String value, String label) {
		this.value = value;
		this.label = label;
	}

	public static XsdResourceType getByValue(String value) {
		// Null is read as the empty string, so it maps to XML_SCHEMA; an unknown value gives null.
		return ENUM_ENTRIES_BY_VALUE.get(StringUtils.defaultString(value));
	}

	static {
		// Both arrays follow declaration order, so index i in LABELS and VALUES names the same
		// constant.
		LABELS = new String[]{XML_SCHEMA.label, EMBEDDED_WADL_SCHEMA.label, EMBEDDED_WSDL_SCHEMA.label};
		VALUES = new String[]{XML_SCHEMA.value, EMBEDDED_WADL_SCHEMA.value, EMBEDDED_WSDL_SCHEMA.value};
		DEFAULT_VALUE = XML_SCHEMA;
		ENUM_ENTRIES_BY_VALUE = new HashMap<String, XsdResourceType>();

		for (XsdResourceType type : values()) {
			ENUM_ENTRIES_BY_VALUE.put(type.value, type);
		}

	}
}
