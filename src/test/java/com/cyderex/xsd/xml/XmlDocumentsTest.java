package com.cyderex.xsd.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaElement;
import com.cyderex.xsd.RandomValuesGenerator;
import com.cyderex.xsd.TestSchemas;
import com.cyderex.xsd.Utils;
import com.cyderex.xsd.XsdBaseType;
import com.cyderex.xsd.documents.DocumentNode;

import java.time.MonthDay;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;
import org.junit.Test;

public class XmlDocumentsTest {

	@Test
	public void buildsAnOrderInSchemaOrder() throws Exception {
		XmlSchemaCollection schemas = TestSchemas.load("order.xsd");
		XmlDocumentBuilder builder = new XmlDocumentBuilder(TestSchemas.element(schemas, TestSchemas.SHOP, "order"), schemas);
		// Values are set out of schema order on purpose; the result must still match `ORDER_XML`,
		// which follows the schema.
		builder.setNodeValue(builder.getNode("order$note"), new Object[] { "rush" });
		// Arrays of length two give the two `item` elements; the reader test below reads the same
		// values back as arrays.
		builder.setNodeValue(builder.getNode("order$item$line"), new Object[] { 1, 2 });
		// An Integer and the String `4` are both accepted for one repeated node.
		builder.setNodeValue(builder.getNode("order$item$qty"), new Object[] { 3, "4" });
		builder.setNodeValue(builder.getNode("order$item$sku"), new Object[] { "P1", "P2" });
		// A non-repeated node takes a plain value instead of an array.
		builder.setNodeValue(builder.getNode("order$customer$name"), "Ann");
		builder.setNodeValue(builder.getNode("order$id"), "A7");
		assertEquals(TestSchemas.ORDER_XML, builder.build().getRootElement().asXML());
	}

	@Test
	public void requiredAttributesTakeTheFixedValueElseTheDefault() throws Exception {
		XmlSchemaCollection schemas = TestSchemas.load("flags.xsd");
		XmlDocumentBuilder builder = new XmlDocumentBuilder(TestSchemas.element(schemas, TestSchemas.FLAGS, "doc"), schemas);
		builder.setNodeValue(builder.getNode("doc$v"), "hello");
		// `flag` is never set, yet its attributes `kind` and `n` appear, filled from the schema's
		// fixed or default values.
		assertEquals("<t:doc xmlns:t=\"urn:f\"><flag kind=\"X\" n=\"3\"/><v>hello</v></t:doc>",
				builder.build().getRootElement().asXML());

		// The same builder is reused; a value set later overrides the default 3 on the next
		// `build`.
		builder.setNodeValue(builder.getNode("doc$flag$n"), 7);
		assertEquals("<flag kind=\"X\" n=\"7\"/>", builder.build().getRootElement().element("flag").asXML());
	}

	@Test
	public void choiceTakesItsFirstAlternativeAndRepeatsKeepTheirBounds() throws Exception {
		XmlSchemaCollection schemas = TestSchemas.load("tree.xsd");
		XmlSchemaElement box = TestSchemas.element(schemas, "urn:tree", "box");
		XmlDocumentBuilder builder = new XmlDocumentBuilder(box, schemas);
		Element root = builder.build().getRootElement();
		// With nothing set, the choice writes only its first alternative `small`, `pad` appears
		// twice, each `row` has one `cell`, and `size` is `M`.
		assertEquals(1, root.elements("small").size());
		assertEquals(0, root.elements("large").size());
		assertEquals(2, root.elements("pad").size());
		assertEquals(1, ((Element) root.elements("row").get(0)).elements("cell").size());
		assertEquals("M", root.attributeValue("size"));

		// Setting the other alternative makes the choice write `large` instead of `small`.
		builder.setNodeValue(builder.getNode("box$large"), "L");
		// One value is given but `pad` still appears twice, with the first taking `a`.
		builder.setNodeValue(builder.getNode("box$pad"), new Object[] { "a" });
		root = builder.build().getRootElement();
		assertEquals(0, root.elements("small").size());
		assertEquals("L", root.elementText("large"));
		assertEquals(2, root.elements("pad").size());
		assertEquals("a", root.elementText("pad"));

		builder.setNodeValue(builder.getNode("box$pad"), new Object[] { "a", "b", "c", "d", "e" });
		// Five values are given but only three `pad` elements are written.
		assertEquals(3, builder.build().getRootElement().elements("pad").size());
	}

	@Test
	public void readsTheValueOfEachNode() throws Exception {
		XmlSchemaCollection schemas = TestSchemas.load("order.xsd");
		XmlDocumentReader reader = new XmlDocumentReader(TestSchemas.element(schemas, TestSchemas.SHOP, "order"), schemas);
		Document document = DocumentHelper.parseText(TestSchemas.ORDER_XML);
		// Repeated nodes read back as `Object[]`, and single nodes as plain values.
		Map<DocumentNode, Object> values = reader.getNodeValues(document);
		assertEquals("A7", values.get(reader.getNode("order$id")));
		assertEquals("Ann", values.get(reader.getNode("order$customer$name")));
		assertEquals("[P1, P2]", Arrays.toString((Object[]) values.get(reader.getNode("order$item$sku"))));
		assertEquals("[1, 2]", Arrays.toString((Object[]) values.get(reader.getNode("order$item$line"))));
		assertEquals("[rush]", Arrays.toString((Object[]) values.get(reader.getNode("order$note"))));
	}

	@Test
	public void otherRootElementGivesNoValues() throws Exception {
		XmlSchemaCollection schemas = TestSchemas.load("order.xsd");
		XmlDocumentReader reader = new XmlDocumentReader(TestSchemas.element(schemas, TestSchemas.SHOP, "order"), schemas);
		Document document = DocumentHelper.parseText("<o:invoice xmlns:o=\"urn:shop\" id=\"A7\"/>");
		// A root element other than `order` yields an empty map and null for any node.
		assertTrue(reader.getNodeValues(document).isEmpty());
		assertNull(reader.getNodeValue(document, reader.getNode("order$id")));
	}

	@Test
	public void stubHasEveryNodeAndTwoItems() throws Exception {
		XmlSchemaCollection schemas = TestSchemas.load("order.xsd");
		Element order = new XmlStubGenerator(TestSchemas.element(schemas, TestSchemas.SHOP, "order"), schemas).generate()
				.getRootElement();
		// The stub fills every node with generated non-empty values and writes two `item` and two
		// `note` elements.
		assertTrue(order.attributeValue("id").length() > 0);
		assertTrue(order.element("customer").elementText("name").length() > 0);
		List<?> items = order.elements("item");
		assertEquals(2, items.size());
		for (Object item : items) {
			// `parseInt` throws, failing the test, unless `line` and `qty` are integers.
			Integer.parseInt(((Element) item).attributeValue("line"));
			Integer.parseInt(((Element) item).elementText("qty"));
			assertTrue(((Element) item).elementText("sku").length() > 0);
		}
		assertEquals(2, order.elements("note").size());
	}

	@Test
	public void sampleValuesFitTheirTypes() {
		RandomValuesGenerator generator = new RandomValuesGenerator();
		for (int i = 0; i < 1000; i++) {
			// The cache is cleared each pass, so each of the 1000 passes draws fresh values;
			// `MonthDay.parse` throws on a malformed gMonthDay.
			generator.clearCachedValues();
			MonthDay.parse(generator.generateString(XsdBaseType.GMONTHDAY));
			String language = generator.generateString(XsdBaseType.LANGUAGE);
			// Each language value must look like a language tag: a 1 to 8 letter part, then
			// dash-separated 1 to 8 character alphanumeric parts.
			assertTrue(language, language.matches("[a-zA-Z]{1,8}(-[a-zA-Z0-9]{1,8})*"));
		}
	}

	@Test
	public void namespaceOfNoLoadedSchemaKeepsItsUri() throws Exception {
		// `urn:other` belongs to no loaded schema, yet the converted name must keep that URI.
		QName name = Utils.toDom4jQName(new javax.xml.namespace.QName("urn:other", "x"), TestSchemas.load("order.xsd"));
		assertEquals("urn:other", name.getNamespaceURI());
	}
}
