package com.cyderex.xsd;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleTypeContent;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleTypeRestriction;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaType;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.commons.lang.StringUtils;

/**
 * XSD base types. Contains also an utility method to get a base type by name.
 */
public enum XsdBaseType {
	/**
	 * Names are case-sensitive XSD local names and must be distinct, since they key
	 * BASE_TYPES_BY_NAME.
	 */
	ANYSIMPLETYPE	("anySimpleType", "string"),
	ANYTYPE			("anyType", "string"),
	ANYURI			("anyURI", "string"),
	BASE64BINARY	("base64Binary", "blob"),
	BOOLEAN			("boolean", "boolean"),
	BYTE			("byte", "integer"),
	DATE			("date", "date"),
	DATETIME		("dateTime", "timestamp"),
	DECIMAL			("decimal", "decimal"),
	DOUBLE			("double", "float"),
	DURATION		("duration", "string"),
	ENTITIES		("ENTITIES", "string"),
	ENTITY			("ENTITY", "string"),
	FLOAT			("float", "float"),
	GDAY			("gDay", "string"),
	GMONTH			("gMonth", "string"),
	GMONTHDAY		("gMonthDay", "string"),
	GYEAR			("gYear", "string"),
	GYEARMONTH		("gYearMonth", "string"),
	HEXBINARY		("hexBinary", "blob"),
	ID				("ID", "string"),
	IDREF			("IDREF", "string"),
	IDREFS			("IDREFS", "string"),
	INT				("int", "integer"),
	INTEGER			("integer", "integer"),
	LANGUAGE		("language", "string"),
	LONG			("long", "decimal"),
	NAME			("Name", "string"),
	NCNAME			("NCName", "string"),
	NEGATIVEINTEGER	("negativeInteger", "integer"),
	NMTOKEN			("NMTOKEN", "string"),
	NMTOKENS		("NMTOKENS", "string"),
	NONNEGATIVEINTEGER("nonNegativeInteger", "integer"),
	NONPOSITIVEINTEGER("nonPositiveInteger", "integer"),
	NORMALIZEDSTRING("normalizedString", "string"),
	NOTATION		("NOTATION", "string"),
	POSITIVEINTEGER	("positiveInteger", "integer"),
	QNAME			("QName", "string"),
	SHORT			("short", "integer"),
	STRING			("string", "string"),
	TIME			("time", "time"),
	TOKEN			("token", "string"),
	UNSIGNEDBYTE	("unsignedByte", "string"),
	UNSIGNEDINT		("unsignedInt", "string"),
	UNSIGNEDLONG	("unsignedLong", "string"),
	UNSIGNEDSHORT	("unsignedShort", "string");
	
	/**
	 * The name of the XSD type
	 */
	public final String name;
	/**
	 * The qualified name of the XSD type
	 */
	public final QName qName;
	
	/**
	 * The webml type associated with the XSD type
	 */
	public final String webmlType;
	
	private static final Map<String, XsdBaseType> WEBML_TYPE_MAPPING = new HashMap<String, XsdBaseType>();
	private static final Map<String, XsdBaseType> BASE_TYPES_BY_NAME = new HashMap<String, XsdBaseType>();

	private XsdBaseType(String name, String webmlType) {
		this.name = name;
		this.webmlType = webmlType;
		// Every constant lives in the XML Schema namespace with prefix xsd.
		this.qName = new QName(XsdConstants.XSD_URI, name, "xsd");
	} 
	
	static {
		// Several XSD types share one webml type, so the reverse lookup is not a round trip: LONG
		// gives "decimal", which maps back to DECIMAL. password, text and url have no constant of
		// their own and all map to STRING.
		WEBML_TYPE_MAPPING.put("blob", BASE64BINARY);
		WEBML_TYPE_MAPPING.put("boolean", BOOLEAN);
		WEBML_TYPE_MAPPING.put("date", DATE);
		WEBML_TYPE_MAPPING.put("decimal", DECIMAL);
		WEBML_TYPE_MAPPING.put("float", FLOAT);
		WEBML_TYPE_MAPPING.put("integer", INTEGER);
		WEBML_TYPE_MAPPING.put("password", STRING);
		WEBML_TYPE_MAPPING.put("string", STRING);
		WEBML_TYPE_MAPPING.put("text", STRING);
		WEBML_TYPE_MAPPING.put("time", TIME);
		WEBML_TYPE_MAPPING.put("timestamp", DATETIME);
		WEBML_TYPE_MAPPING.put("url", STRING);
		
		for (XsdBaseType type : XsdBaseType.values()) {
			BASE_TYPES_BY_NAME.put(type.name, type);
		}
	}
	
	/**
	 * Returns the {@link XsdBaseType} that has the specified name, null if not found
	 * @param name The name of the xsd base type to search
	 * @return The base xsd type that has the specified name
	 */
	public static XsdBaseType getByName(String name) {
	    if(name!=null && name.startsWith("{") && XsdConstants.XSD_URI.equals(StringUtils.substringBetween(name, "{", "}"))) {
	        name = StringUtils.substringAfterLast(name, "}");
	    }
	    // A null or unknown name gives null.
	    return BASE_TYPES_BY_NAME.get(name);
	}
	
	/**
	 * Returns the {@link XsdBaseType} associated with the specified XSD simple type 
	 * @param type The XSD simple type
	 * @param schemas the schemas to refer types when type is an extension
	 * @return The {@link XsdBaseType}
	 */
    public static XsdBaseType get(XmlSchemaSimpleType type, XmlSchemaCollection schemas) {
        XsdBaseType baseType = null;
        XmlSchemaSimpleTypeContent content = type.getContent();
        // A restriction is followed to its base type as long as the collection resolves that base
        // to a simple type. The search continues from there, so the type at the end of the chain
        // decides.
        if(content instanceof XmlSchemaSimpleTypeRestriction && schemas!=null) {
            QName qName = ((XmlSchemaSimpleTypeRestriction) content).getBaseTypeName();
            XmlSchemaType extType = schemas.getTypeByQName(qName);
            if(extType instanceof XmlSchemaSimpleType) {
                return get((XmlSchemaSimpleType)extType, schemas);
            }
        }
        
        if(baseType==null) {
            baseType = getByName(type.getName());
        }
        
        // A type whose name is not an XSD base name, including one with no name, falls back to
        // STRING.
        if(baseType ==null) {
            return STRING;
        }
        return baseType;
    }

	/**
	 * Returns the {@link XsdBaseType} associated with the specified webml type 
	 * @param webmlType The webml type
	 * @return The {@link XsdBaseType}
	 */
	public static XsdBaseType getByWebMlType(String webmlType) {
		// Returns null for an unknown webml type, unlike get(), which falls back to STRING.
		return WEBML_TYPE_MAPPING.get(webmlType);
	}
}
