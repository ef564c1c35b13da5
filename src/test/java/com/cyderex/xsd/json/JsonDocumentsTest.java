/*
 * Tests the JSON side. JsonDocumentBuilder turns node values into a document, handling repeating
 * parents, fixed and default attributes, choices and placeholders. JsonDocumentUtils parses text
 * and converts values by base type, JsonDocumentReader reads each node's value back, and two stub
 * generators cover plain example values and Swagger-style type descriptions. Expected output is
 * compared as exact strings, so key order is part of each check.
 */
package com.cyderex.xsd.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaElement;
import com.cyderex.xsd.RandomValuesGenerator;
import com.cyderex.xsd.TestSchemas;
import com.cyderex.xsd.XsdBaseType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class JsonDocumentsTest {

	@Test
	public void buildsAnOrder() throws Exception {
		XmlSchemaCollection schemas = TestSchemas.load("order.xsd");
		XmlSchemaElement order = TestSchemas.element(schemas, TestSchemas.SHOP, "order");
		JsonDocumentBuilder builder = new JsonDocumentBuilder(order, schemas, false, 1L);
		builder.setNodeValue(builder.getNode("order$id"), "A7");
		builder.setNodeValue(builder.getNode("order$customer$name"), "Ann");
		// A repeating node takes an array, and the value at index i lands in the i-th item. The
		// string "4" is written as the number 4 because qty is typed as a number.
		builder.setNodeValue(builder.getNode("order$item$sku"), new Object[] { "P1", "P2" });
		builder.setNodeValue(builder.getNode("order$item$qty"), new Object[] { 3, "4" });
		builder.setNodeValue(builder.getNode("order$item$line"), new Object[] { 1, 2 });
		builder.setNodeValue(builder.getNode("order$note"), new Object[] { "rush" });
		// Elements are written before the attribute id, and within each item sku and qty come
		// before the line attribute, matching ORDER_JSON.
		assertEquals(TestSchemas.ORDER_JSON, JsonDocumentUtils.toString(builder.build()));

		// a repeating complex node given as JSON text
		builder = new JsonDocumentBuilder(order, schemas, false, 1L);
		// A repeating complex node can be given as JSON text, which is parsed into the item
		// object.
		builder.setNodeValue(builder.getNode("order$item"), new Object[] { "{\"sku\":\"P1\",\"qty\":3,\"line\":1}" });
		assertEquals("[{\"sku\":\"P1\",\"qty\":3,\"line\":1}]", builder.build().get("item").toString());

		// the next index of a repeating parent appends an item
		ObjectNode container = (ObjectNode) JsonDocumentUtils.parse("{\"item\":[{\"sku\":\"P1\"}]}");
		// Index 1 equals the array's current size, so an empty object is appended rather than an
		// existing one being reused.
		builder.locateNode(container, (XmlSchemaElement) builder.getNode("order$item").getInfo().getXmlSchemaObject(), 1);
		assertEquals("{\"item\":[{\"sku\":\"P1\"},{}]}", container.toString());
	}

	@Test
	public void siblingsUnderARepeatingParentShareTheirContainers() throws Exception {
		XmlSchemaCollection schemas = TestSchemas.load("tree.xsd");
		JsonDocumentBuilder builder = new JsonDocumentBuilder(TestSchemas.element(schemas, "urn:tree", "grid"), schemas, false, 1L);
		// x and y are set separately, but values with the same index share one row: row 0 gets x=1
		// and y=3, row 1 gets x=2 and y=4.
		builder.setNodeValue(builder.getNode("grid$row$cell$pos$x"), new Object[] { 1, 2 });
		builder.setNodeValue(builder.getNode("grid$row$cell$pos$y"), new Object[] { 3, 4 });
		assertEquals("{\"row\":[{\"cell\":{\"pos\":{\"x\":1,\"y\":3}}},{\"cell\":{\"pos\":{\"x\":2,\"y\":4}}}]}",
				JsonDocumentUtils.toString(builder.build()));
	}

	@Test
	public void attributesTakeTheFixedValueElseTheGivenElseTheDefault() throws Exception {
		XmlSchemaCollection schemas = TestSchemas.load("flags.xsd");
		JsonDocumentBuilder builder = new JsonDocumentBuilder(TestSchemas.element(schemas, TestSchemas.FLAGS, "doc"), schemas,
				false, 1L);
		builder.setNodeValue(builder.getNode("doc$v"), "hello");
		// The fixed kind "X" and the value 3 for n appear without being set. Once n is set to 7,
		// it comes before kind: given values are written ahead of filled-in ones.
		assertEquals("{\"v\":\"hello\",\"flag\":{\"kind\":\"X\",\"n\":3}}", JsonDocumentUtils.toString(builder.build()));

		builder.setNodeValue(builder.getNode("doc$flag$n"), 7);
		assertEquals("{\"n\":7,\"kind\":\"X\"}", builder.build().get("flag").toString());

		schemas = TestSchemas.load("tree.xsd");
		builder = new JsonDocumentBuilder(TestSchemas.element(schemas, "urn:tree", "tag"), schemas, false, 1L);
		builder.setNodeValue(builder.getNode("tag$name"), "red");
		assertEquals("{\"name\":\"red\"}", builder.build().toString());
	}

	@Test
	public void choiceAndMinOccursGetPlaceholders() throws Exception {
		XmlSchemaCollection schemas = TestSchemas.load("tree.xsd");
		XmlSchemaElement box = TestSchemas.element(schemas, "urn:tree", "box");
		JsonDocumentBuilder builder = new JsonDocumentBuilder(box, schemas, false, 1L);
		// With nothing set, the choice writes its first branch small as an empty object, pad and
		// mark are null, row is an empty array, and size takes "M".
		assertEquals("{\"small\":{},\"pad\":null,\"row\":[],\"mark\":null,\"size\":\"M\"}", JsonDocumentUtils.toString(builder.build()));

		builder.setNodeValue(builder.getNode("box$large"), "L");
		builder.setNodeValue(builder.getNode("box$pad"), new Object[] { "a" });
		builder.setNodeValue(builder.getNode("box$mark"), new Object[] { "a" });
		// Setting large replaces the small branch of the choice, and given arrays replace the null
		// placeholders.
		assertEquals("{\"large\":\"L\",\"pad\":[\"a\"],\"mark\":[\"a\"],\"row\":[],\"size\":\"M\"}", JsonDocumentUtils.toString(builder.build()));

		// With the last two constructor arguments true and 0 and nothing set, build returns null.
		assertEquals(null, new JsonDocumentBuilder(box, schemas, true, 0L).build());
	}

	@Test
	public void utilsParseAndConvertByType() throws Exception {
		ObjectNode node = (ObjectNode) JsonDocumentUtils.parse("{\"when\":\"2024-02-29\",\"n\":[\"1\",2]}");
		// getValue converts by the requested type: a date string becomes a java.sql.Date, and an
		// array mixing "1" and 2 becomes an Object[] of ints.
		assertEquals(java.sql.Date.valueOf("2024-02-29"), JsonDocumentUtils.getValue(node, "when", XsdBaseType.DATE));
		assertEquals("[1, 2]", Arrays.toString((Object[]) JsonDocumentUtils.getValue(node, "n", XsdBaseType.INT)));
		JsonDocumentUtils.setValue(node, "ok", XsdBaseType.BOOLEAN, "1");
		// BOOLEAN turns "1" into true, and ANYTYPE parses the text into a nested object. New keys
		// are appended after the existing ones.
		JsonDocumentUtils.setValue(node, "any", XsdBaseType.ANYTYPE, "{\"a\":1}");
		assertEquals("{\"when\":\"2024-02-29\",\"n\":[\"1\",2],\"ok\":true,\"any\":{\"a\":1}}", node.toString());
		// integers beyond long, parsed or set as a decimal, keep their digits
		BigDecimal big = new BigDecimal("12345678901234567890");
		// 12345678901234567890 does not fit in a long, yet it comes back as a BigDecimal with
		// every digit. Set as INTEGER and read as DECIMAL, the same digits come back as a String.
		assertEquals(big, JsonDocumentUtils.getValue((ObjectNode) JsonDocumentUtils.parse("{\"n\":12345678901234567890}"), "n", XsdBaseType.INTEGER));
		JsonDocumentUtils.setValue(node, "big", XsdBaseType.INTEGER, big);
		assertEquals("12345678901234567890", JsonDocumentUtils.getValue(node, "big", XsdBaseType.DECIMAL));
		assertTrue(JsonDocumentUtils.prettyPrint(node).contains("\n"));
		try {
			// Malformed JSON is reported as an IllegalArgumentException.
			JsonDocumentUtils.parse("{oops");
			throw new AssertionError("parsed");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void readsTheValueOfEachNode() throws Exception {
		XmlSchemaCollection schemas = TestSchemas.load("order.xsd");
		JsonDocumentReader reader = new JsonDocumentReader(TestSchemas.element(schemas, TestSchemas.SHOP, "order"), schemas);
		// This reader's map is keyed by node id strings. Single values are plain, and every
		// repeating node, including a one-value note, comes back as an Object[].
		Map<String, Object> values = reader.getNodeValues(JsonDocumentUtils.parse(TestSchemas.ORDER_JSON));
		assertEquals("A7", values.get("order$id"));
		assertEquals("Ann", values.get("order$customer$name"));
		assertEquals("[P1, P2]", Arrays.toString((Object[]) values.get("order$item$sku")));
		assertEquals("[1, 2]", Arrays.toString((Object[]) values.get("order$item$line")));
		assertEquals("[rush]", Arrays.toString((Object[]) values.get("order$note")));
	}

	@Test
	public void stubHasEveryNodeWithItsJsonType() throws Exception {
		XmlSchemaCollection schemas = TestSchemas.load("order.xsd");
		JsonNode order = new JsonStubGenerator(TestSchemas.element(schemas, TestSchemas.SHOP, "order"), schemas).generate();
		assertTrue(order.get("id").isTextual());
		assertTrue(order.get("customer").get("name").isTextual());
		// The stub writes two entries for each repeating node and gives each leaf a JSON type that
		// fits its schema type.
		assertEquals(2, order.get("item").size());
		for (JsonNode item : order.get("item")) {
			assertTrue(item.get("sku").isTextual());
			assertTrue(item.get("qty").isInt());
			assertTrue(item.get("line").isInt());
		}
		assertEquals(2, order.get("note").size());

		schemas = TestSchemas.load("flags.xsd");
		JsonNode doc = new JsonStubGenerator(TestSchemas.element(schemas, TestSchemas.FLAGS, "doc"), schemas).generate();
		// A fixed attribute value is used as is in the stub.
		assertEquals("X", doc.get("flag").get("kind").asText());
	}

	@Test
	public void swaggerStubDescribesTheTypes() throws Exception {
		XmlSchemaCollection schemas = TestSchemas.load("order.xsd");
		XmlSchemaElement order = TestSchemas.element(schemas, TestSchemas.SHOP, "order");
		ObjectNode parent = JsonNodeFactory.instance.objectNode();
		// generate writes into the given parent node; the properties object it adds is read back
		// below.
		new JsonStubGeneratorSwagger(order, schemas).generate(new RandomValuesGenerator(), parent);
		JsonNode properties = parent.get("properties");
		assertEquals("{\"type\":\"string\"}", properties.get("id").toString());
		assertEquals("{\"type\":\"object\",\"properties\":{\"name\":{\"type\":\"string\"}}}", properties.get("customer").toString());
		// A repeating complex element becomes an array of objects, each with its own properties; a
		// repeating simple element becomes an array of strings.
		assertEquals("{\"type\":\"array\",\"items\":{\"type\":\"object\",\"properties\":{\"sku\":{\"type\":\"string\"},"
				+ "\"qty\":{\"type\":\"integer\"},\"line\":{\"type\":\"integer\"}}}}", properties.get("item").toString());
		assertEquals("{\"type\":\"integer\"}", properties.get("line").toString());
		assertEquals("{\"type\":\"array\",\"items\":{\"type\":\"string\"}}", properties.get("note").toString());
	}
}
