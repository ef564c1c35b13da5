/*
 * Builds a small schema with `XsdDocumentBuilder` and checks the exact XML it writes. It then
 * reads that XML back into a schema collection and checks the input node ids derived from the
 * `book` element.
 */
package com.cyderex.xsd.schema;

import static org.junit.Assert.assertEquals;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.xsd.XmlSchemaCollectionFactory;
import com.cyderex.xsd.XsdBaseType;
import com.cyderex.xsd.documents.DocumentNode;
import com.cyderex.xsd.documents.DocumentNodes;
import com.cyderex.xsd.mapping.XsdObjectType;

import java.io.StringReader;

import javax.xml.namespace.QName;

import org.dom4j.Document;
import org.junit.Test;

public class XsdDocumentBuilderTest {

	@Test
	public void writesASchemaThatLoads() throws Exception {
		XsdDocumentBuilder builder = new XsdDocumentBuilder("urn:lib");
		builder.setElementFormDefaultQualified(true);
		XsdElementBuilder book = builder.add(XsdObjectType.COMPLEX_TYPE);
		book.setName("Book");
		XsdElementBuilder sequence = book.add(XsdObjectType.SEQUENCE);
		sequence.add(XsdObjectType.ELEMENT).setName("title").setType(XsdBaseType.STRING);
		// Cardinality `(0, -1)` is written as minOccurs 0 and maxOccurs unbounded, as the expected
		// XML shows.
		sequence.add(XsdObjectType.ELEMENT).setName("tag").setType(XsdBaseType.STRING).setCardinality(0, -1);
		// A local type name is written with the `tns` prefix bound to the target namespace, giving
		// `tns:Book`.
		builder.add(XsdObjectType.ELEMENT).setName("book").setType("Book");
		Document document = builder.build();
		assertEquals("<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:tns=\"urn:lib\""
				+ " targetNamespace=\"urn:lib\" elementFormDefault=\"qualified\">"
				+ "<xsd:complexType name=\"Book\"><xsd:sequence>"
				+ "<xsd:element name=\"title\" type=\"xsd:string\"/>"
				+ "<xsd:element name=\"tag\" type=\"xsd:string\" minOccurs=\"0\" maxOccurs=\"unbounded\"/>"
				+ "</xsd:sequence></xsd:complexType>"
				+ "<xsd:element name=\"book\" type=\"tns:Book\"/></xsd:schema>", document.getRootElement().asXML());

		XmlSchemaCollection schemas = XmlSchemaCollectionFactory.create();
		// Reading the written XML back proves the output is a loadable schema, not just the
		// expected text.
		schemas.read(new StringReader(document.asXML()), null);
		StringBuilder ids = new StringBuilder();
		for (DocumentNode node : new DocumentNodes(schemas.getElementByQName(new QName("urn:lib", "book")), schemas).getInputNodes()) {
			ids.append(node.getId()).append(' ');
		}
		// Ids join element names from the root down with `$`, in sequence order: `book`, then
		// `book$title` and `book$tag`.
		assertEquals("book book$title book$tag ", ids.toString());
	}
}
