package com.cyderex.xsd;

/**
 * Namespace URIs for XML Schema and for schema-instance attributes such as xsi:type.
 */
public interface XsdConstants {
	/**
	 * Namespace URI constant of <code>http://www.w3.org/2001/XMLSchema-instance</code>
	 * .
	 */
	static final String XSI_URI = "http://www.w3.org/2001/XMLSchema-instance";
	
	/**
	 * Namespace URI constant of <code>http://www.w3.org/2001/XMLSchema</code>
	 * .
	 */
	static final String XSD_URI = "http://www.w3.org/2001/XMLSchema";

}
