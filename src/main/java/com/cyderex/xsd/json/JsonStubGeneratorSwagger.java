package com.cyderex.xsd.json;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaElement;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaType;
import com.cyderex.xsd.FakeXmlSchemaElement;
import com.cyderex.xsd.RandomValuesGenerator;
import com.cyderex.xsd.Utils;
import com.cyderex.xsd.XsdBaseType;
import com.cyderex.xsd.XsdBaseTypeConverters;
import com.cyderex.xsd.XsdHelper;
import com.cyderex.xsd.documents.DocumentNode;

import java.math.BigDecimal;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;
import org.dom4j.QName;

/**
 * A stub generator which fills a Swagger-like {@code properties} node
 * describing the types of an XML schema element.
 *
 */
public class JsonStubGeneratorSwagger {

	/**
	 * The STUB_ARRAY_SIZE constant describes how many elements do we create on
	 * complex types with maxoccurs more than one during the stub creation.
	 */
	public static final int STUB_ARRAY_SIZE = 2;

	/** The XmlSchema element which is representing the root element. */
	private final XmlSchemaElement xmlSchemaElement;

	/** The schema collection. */
	private final XmlSchemaCollection schemas;

	/**
     * Instantiates a new stub generator.
     *
     * @param elementName The name of the element.
     * @param xmlSchemaType The {@link XmlSchemaType}.
     * @param schemas The schema collection.
     */
	public JsonStubGeneratorSwagger(QName elementName, XmlSchemaType xmlSchemaType,
			XmlSchemaCollection schemas) {
		// Wraps the name and type in a FakeXmlSchemaElement, so a type can act as the root without
		// a declared element.
		this(new FakeXmlSchemaElement(elementName.getNamespacePrefix(),
				elementName.getName(), elementName.getNamespaceURI(),
				xmlSchemaType), schemas);
	}

	/**
	 * Instantiates a new stub generator.
	 *
	 * @param  xmlSchemaElement The root element.
	 * @param  schemas The schema collection.
	 */
	public JsonStubGeneratorSwagger(XmlSchemaElement xmlSchemaElement,
			XmlSchemaCollection schemas) {
		this.xmlSchemaElement = xmlSchemaElement;
		this.schemas = schemas;
	}

	/**
	 * Generates the stub and sets the resulting {@code properties} node on the
	 * given parent node.
	 *
	 * @param randomValueGenerator The generator of the sample values.
	 * @param parentNode The node receiving the {@code properties} node.
	 * @throws Exception On generation error.
	 */
	public void generate(RandomValuesGenerator randomValueGenerator, ObjectNode parentNode) throws Exception {
		JsonDocumentBuilder docBuilder = new JsonDocumentBuilder(
				xmlSchemaElement, schemas, false, 1L);
		ObjectNode propertiesNode = JsonNodeFactory.instance.objectNode();
		List<DocumentNode> nodes = docBuilder.getNodes();
		// With at most one node there is nothing to describe. parentNode is left untouched and
		// gets no empty properties node.
		if(nodes.size()<=1){
			return;
		}
		// The first node from the builder is left out. Every later node becomes one entry of the
		// properties node.
		for (DocumentNode node : docBuilder.getNodes().subList(1, docBuilder.getNodes().size())) {
			ObjectNode propertyNode = JsonNodeFactory.instance.objectNode();
			if (node.isComplex()) {
				if (node.isMaxCardMany()) {
					// A repeating complex node is described as an array whose items are of type
					// object.
					propertyNode.put("type", "array");
					ObjectNode itemsNode = JsonNodeFactory.instance.objectNode();
					itemsNode.put("type", "object");
					propertyNode.set("items", itemsNode);
					XmlSchemaObject xmlSchemaObject = node.getInfo().getXmlSchemaObject();
					String name = XsdHelper.getName(xmlSchemaObject);
					createComplexNode(randomValueGenerator, node, itemsNode);
					// Entries are keyed by element name. A later node with the same name replaces
					// the earlier entry.
					propertiesNode.set(name, propertyNode);
				} else {
					propertyNode.put("type", "object");
					XmlSchemaObject xmlSchemaObject = node.getInfo().getXmlSchemaObject();
					String name = XsdHelper.getName(xmlSchemaObject);
					createComplexNode(randomValueGenerator, node, propertyNode);
					propertiesNode.set(name, propertyNode);
				}

			} else {
				if (node.isMaxCardMany()) {
					propertyNode.put("type", "array");
					ObjectNode itemsNode = JsonNodeFactory.instance.objectNode();
					// The sample value is generated only to infer the JSON type and is then
					// discarded.
					itemsNode.put("type", getJsonType(node.getType(), randomValueGenerator.generate(node
							.getType())));
					propertyNode.set("items", itemsNode);
					XmlSchemaObject xmlSchemaObject = node.getInfo().getXmlSchemaObject();
					String name = XsdHelper.getName(xmlSchemaObject);
					propertiesNode.set(name, propertyNode);
				} else {
					propertyNode.put("type", getJsonType(node.getType(), randomValueGenerator.generate(node
							.getType())));
					XmlSchemaObject xmlSchemaObject = node.getInfo().getXmlSchemaObject();
					String name = XsdHelper.getName(xmlSchemaObject);
					propertiesNode.set(name, propertyNode);
				}
			}

		}
		// This is set only after every node is processed. It replaces any properties field already
		// on parentNode.
		parentNode.set("properties",propertiesNode);
	}

	private  void createComplexNode(
			RandomValuesGenerator randomValueGenerator, DocumentNode node, ObjectNode parentNode)
			throws Exception {
		XmlSchemaObject xmlSchemaObj = node.getInfo().getXmlSchemaObject();
		XmlSchemaCollection schemas = node.getInfo().getSchemas();
		QName qname = Utils.toDom4jQName(
				XsdHelper.getQName(xmlSchemaObj), schemas);
		JsonStubGeneratorSwagger jsonStubGenerator = new JsonStubGeneratorSwagger(qname,
				node.getInfo().getXmlSchemaType(), schemas);
		jsonStubGenerator.generate(randomValueGenerator, parentNode);
	}

	/**
	 * Maps the Java class of the converted sample value to a JSON schema type. Boolean gives
	 * "boolean"; BigDecimal, Double or Float give "number"; Long, Integer or Short give "integer".
	 * Anything else, null included, gives "string".
	 */
	private static String getJsonType(XsdBaseType baseType, Object value) throws Exception {
		// ANYTYPE is answered before any conversion is attempted.
		if (baseType == XsdBaseType.ANYTYPE) {
			return "string";
		}
		// A null sample reaches the converter as an empty string.
		Object typedObject = XsdBaseTypeConverters.toJavaValue(baseType, ObjectUtils.toString(value));
		if (typedObject instanceof Boolean) {
			return "boolean";
		} else if ((typedObject instanceof BigDecimal) ||
				(typedObject instanceof Double) ||
				(typedObject instanceof Float)) {
			return "number";
		} else if ((typedObject instanceof Long) ||
				(typedObject instanceof Integer) ||
				(typedObject instanceof Short)) {
			return "integer";
		}
		return "string";
	}

}
