package com.cyderex.xsd.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaElement;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaType;
import com.cyderex.xsd.FakeXmlSchemaElement;
import com.cyderex.xsd.RandomValuesGenerator;
import com.cyderex.xsd.Utils;
import com.cyderex.xsd.XsdHelper;
import com.cyderex.xsd.documents.DocumentNode;

import org.dom4j.QName;

/**
 * A stub generator which create a template {@link JsonNode}.
 * 
 *
 */
public class JsonStubGenerator {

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
	 * @param elementName
	 *            The name of the element.
	 * @param xmlSchemaType
	 *            The {@link XmlSchemaType}.
	 * @param schemas
	 *            The schema collection.
	 */
	public JsonStubGenerator(QName elementName, XmlSchemaType xmlSchemaType,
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
	 * @param xmlSchemaElement
	 *            The root element.
	 * @param schemas
	 *            The schema collection.
	 */
	public JsonStubGenerator(XmlSchemaElement xmlSchemaElement,
			XmlSchemaCollection schemas) {
		this.xmlSchemaElement = xmlSchemaElement;
		this.schemas = schemas;
	}

	/**
	 * Generates the stub.
	 *
	 * @return A {@link JsonNode} containing the stub.
	 * @throws Exception
	 *             On generation error.
	 */
	public JsonNode generate() throws Exception {
		// Each call starts from a new RandomValuesGenerator. Pass one in to share it across calls.
		return generate(new RandomValuesGenerator());
	}

	/**
	 * Generates the stub.
	 *
	 * @return A {@link JsonNode} containing the stub.
	 * @throws Exception
	 *             On generation error.
	 */
	public JsonNode generate(RandomValuesGenerator randomValueGenerator)
			throws Exception {
		JsonDocumentBuilder docBuilder = new JsonDocumentBuilder(
				xmlSchemaElement, schemas, false, 1L);
		// Only repeating complex nodes get a value here. A complex node that occurs once is given
		// no value by this loop.
		for (DocumentNode node : docBuilder.getNodes()) {
			if (node.isComplex()) {
				if (node.isMaxCardMany()) {
					// With STUB_ARRAY_SIZE at 2, a repeating node gets two values, each built
					// independently.
					Object[] nodes = new Object[STUB_ARRAY_SIZE];
					for (int i = 0; i < STUB_ARRAY_SIZE; i++) {
						nodes[i] = createComplexNode(randomValueGenerator,
								node);
					}
					docBuilder.setNodeValue(node, nodes);
				}
			} else {
				if (node.isMaxCardMany()) {
					Object[] values = new Object[STUB_ARRAY_SIZE];
					for (int i = 0; i < STUB_ARRAY_SIZE; i++) {
						values[i] = randomValueGenerator.generate(node
								.getType());
					}
					docBuilder.setNodeValue(node, values);
				} else {
					docBuilder.setNodeValue(node,
							randomValueGenerator.generate(node.getType()));
				}
			}
		}
		return docBuilder.build();
	}

	/**
	 * Builds the child stub with a new generator rooted at the node's own element name, type and
	 * schemas. The caller's random generator is shared, so every value of the document comes from
	 * the same source.
	 */
	private JsonNode createComplexNode(
			RandomValuesGenerator randomValueGenerator, DocumentNode node)
			throws Exception {
		XmlSchemaObject xmlSchemaObj = node.getInfo().getXmlSchemaObject();
		XmlSchemaCollection schemas = node.getInfo().getSchemas();
		QName qname = Utils.toDom4jQName(
				XsdHelper.getQName(xmlSchemaObj), schemas);
		JsonStubGenerator jsonStubGenerator = new JsonStubGenerator(qname,
				node.getInfo().getXmlSchemaType(), schemas);
		return jsonStubGenerator.generate(randomValueGenerator);
	}
}
