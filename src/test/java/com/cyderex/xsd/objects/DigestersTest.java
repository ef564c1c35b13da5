/*
 * Round-trips the sample order between documents and a MapXsdObject model built from the Order
 * type. It digests XML and JSON into the model, checks the model's printed form, and writes it
 * back as XML and as JSON. A last case sets up a parent object by hand to check that a child
 * object digested into JSON is merged into an existing object instead of replacing it.
 */
package com.cyderex.xsd.objects;

import static org.junit.Assert.assertEquals;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaType;
import com.cyderex.xsd.TestSchemas;
import com.cyderex.xsd.XmlSchemaObjectProvider;
import com.cyderex.xsd.XsdPath;
import com.cyderex.xsd.json.JsonDocumentUtils;
import com.cyderex.xsd.json.digesters.JsonDocumentDigester;
import com.cyderex.xsd.xml.digesters.XmlDocumentDigester;
import com.cyderex.xsd.xml.digesters.XsdObjectDigester;

import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;

import org.dom4j.DocumentHelper;
import org.junit.Test;

/**
 * XML and JSON into the caller's object model and back.
 */
public class DigestersTest {

	/**
	 * Expected printed form of the digested model: id first, items as a list of maps, and each
	 * note wrapped in its own map keyed by note.
	 */
	private static final String BEAN = "{id=A7, customer={name=Ann}, item=[{sku=P1, qty=3, line=1}, {sku=P2, qty=4, line=2}],"
			+ " note=[{note=rush}]}";

	@Test
	public void xmlIntoTheModelAndBack() throws Exception {
		XmlSchemaCollection schemas = TestSchemas.load("order.xsd");
		MapXsdObject order = newOrder(schemas);
		// The XML digester fills the model from the document's root element and returns the filled
		// object.
		Object bean = new XmlDocumentDigester(DocumentHelper.parseText(TestSchemas.ORDER_XML).getRootElement(), order).digest();
		assertEquals(BEAN, bean.toString());

		XsdObjectDigester digester = new XsdObjectDigester(order, true);
		// The model was built from the Order type rather than the order element, so the root
		// element name is supplied separately.
		digester.setRootElement(new QName(TestSchemas.SHOP, "order"));
		// The written XML uses a default namespace instead of the prefix o, so the expected text
		// is the sample with that prefix removed.
		assertEquals(TestSchemas.ORDER_XML.replace("o:", "").replace("xmlns:o", "xmlns"), digester.digest().getRootElement().asXML());
	}

	@Test
	public void jsonIntoTheModelAndBack() throws Exception {
		XmlSchemaCollection schemas = TestSchemas.load("order.xsd");
		MapXsdObject order = newOrder(schemas);
		Object bean = new JsonDocumentDigester(JsonDocumentUtils.parse(TestSchemas.ORDER_JSON), order).digest();
		assertEquals(BEAN, bean.toString());

		// Writing the model back gives ORDER_JSON exactly, key order included.
		assertEquals(TestSchemas.ORDER_JSON, new com.cyderex.xsd.json.digesters.XsdObjectDigester(order, true).digest().toString());
	}

	@Test
	public void jsonObjectUnderAFilledParentKeepsItsSiblings() throws Exception {
		XmlSchemaCollection schemas = TestSchemas.load("tree.xsd");
		XmlSchemaObjectProvider provider = new XmlSchemaObjectProvider(schemas);
		// labelPath runs from wrap's tree element to its label. childPath starts at the same tree
		// segment, so both properties lead into one tree object.
		final XsdPath labelPath = new XsdPath(provider.getXmlSchemaObject("{urn:tree}wrap/tree"),
				provider.getXmlSchemaObject("{urn:tree}wrap/tree/label"));
		final XsdPath childPath = new XsdPath(labelPath.parentSegments.get(0), provider.getXmlSchemaObject("{urn:tree}wrap/tree/child"));
		final MapXsdObject node = new MapXsdObject(schemas.getTypeByQName(new QName("urn:tree", "Node")), schemas);
		((IXsdValueProperty) node.getProperty("label")).setValue("b");
		MapXsdObject wrap = new MapXsdObject(TestSchemas.element(schemas, "urn:tree", "wrap"), schemas);
		// Clearing the schema-derived properties leaves only the two added below to be digested.
		wrap.getProperties().clear();
		// A value property that always writes "a" at tree/label.
		wrap.getProperties().add(new IXsdValueProperty() {
			public XsdPath getXsdPath() {
				return labelPath;
			}

			public String getMappingName() {
				return "tree/label";
			}

			public Object getValue() {
				return "a";
			}

			public void setValue(Object value) {
			}
		});
		// An object property whose only target is the Node holding label "b", placed at
		// tree/child.
		wrap.getProperties().add(new IXsdObjectProperty() {
			public XsdPath getXsdPath() {
				return childPath;
			}

			public String getMappingName() {
				return "treeChild";
			}

			public boolean isCollection() {
				return false;
			}

			public List<? extends IXsdObject> getTargetXsdObjects() {
				return Collections.singletonList(node);
			}

			public IXsdObject getTargetXsdObject() {
				return node;
			}

			public IXsdObject createObject() {
				return node;
			}

			public void save() {
			}
		});
		// The child lands beside label inside the tree object that label already created, rather
		// than replacing that object.
		assertEquals("{\"tree\":{\"label\":\"a\",\"child\":{\"label\":\"b\"}}}",
				new com.cyderex.xsd.json.digesters.XsdObjectDigester(wrap, true).digest().toString());
	}

	private static MapXsdObject newOrder(XmlSchemaCollection schemas) {
		XmlSchemaType type = schemas.getTypeByQName(new QName(TestSchemas.SHOP, "Order"));
		return new MapXsdObject(type, schemas);
	}
}
