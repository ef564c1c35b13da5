/*
 * Tests how schema objects are found from mapping names and from paths relative to a complex type,
 * and how such paths render as XPath and report cardinality. It also covers node ids and the
 * mandatory and indexing flags from ObjectInfo, the parsing of mapping names whose namespaces
 * contain slashes, which types and elements are class-mappable, and which elements and attributes
 * need a namespace qualifier. order.xsd, tree.xsd and flags.xsd supply the cases.
 */
package com.cyderex.xsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaComplexType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaElement;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;
import com.cyderex.xsd.mapping.XsdMapping;
import com.cyderex.xsd.mapping.XsdObjectType;

import java.util.Arrays;

import javax.xml.namespace.QName;

import org.junit.Test;

public class NavigationTest {

	@Test
	public void objectsByMappingNameAndPath() throws Exception {
		XmlSchemaCollection schemas = TestSchemas.load("order.xsd");
		XmlSchemaComplexType order = (XmlSchemaComplexType) schemas.getTypeByQName(new QName(TestSchemas.SHOP, "Order"));
		XmlSchemaObjectProvider provider = new XmlSchemaObjectProvider(schemas);

		// A mapping name puts the namespace in braces on the first segment, leaves later segments
		// unqualified, and ends with a bracketed suffix that selects the kind of object, here an
		// attribute.
		XmlSchemaObject line = provider.getXmlSchemaObject("{urn:shop}order/item/line[Attribute]");
		// The object found by mapping name is the same instance as the last segment of the path
		// resolved from the Order type.
		assertSame(provider.getXsdPath(order, "item/line").lastSegment, line);
		// Element steps match on local-name() and namespace-uri(), so the XPath does not depend on
		// prefixes; the attribute step has no namespace test.
		assertEquals("*[local-name()='item' and namespace-uri()='urn:shop']/@line", provider.getXsdPath(order, "item/line").toXPath());
		assertEquals("@id", provider.getXsdPath(order, "id").toXPath());
		assertTrue(provider.isCardMany(order, "item/sku"));
		assertFalse(provider.isCardMany(order, "customer/name"));
		// A path segment the type does not declare makes getXsdPath throw
		// java.security.InvalidParameterException.
		try {
			provider.getXsdPath(order, "item/price");
			throw new AssertionError("resolved");
		} catch (java.security.InvalidParameterException expected) {
		}

		XmlSchemaElement root = TestSchemas.element(schemas, TestSchemas.SHOP, "order");
		// The first path runs from order to item. Its first segment, its last object and sku are
		// then combined into the three-step path order/item/sku.
		ObjectInfo sku = new ObjectInfo(new XsdPath(new XsdPath(root), provider.getXmlSchemaObject("{urn:shop}order/item")),
				schemas);
		sku = new ObjectInfo(new XsdPath(sku.getPath().toArray(new XmlSchemaObject[0])[0], sku.getXmlSchemaObject(),
				provider.getXmlSchemaObject("{urn:shop}order/item/sku")), schemas);
		// The id joins the element names along the path with '$'.
		assertEquals("order$item$sku", sku.getId());
		assertTrue(sku.isMandatory());
		// sku sits under the repeating item, so its values are indexed by the parent, while sku
		// alone is not many.
		assertTrue(sku.isParentIndexed());
		assertFalse(sku.isMaxCardMany());
		assertFalse(new ObjectInfo(new XsdPath(root, provider.getXmlSchemaObject("{urn:shop}order/note")), schemas).isMandatory());

		XmlSchemaComplexType branch = (XmlSchemaComplexType) schemas.getTypeByQName(new QName(TestSchemas.SHOP, "Branch"));
		assertEquals("name", XsdHelper.getName(provider.getXsdPath(branch, "name").lastSegment));
		assertEquals("code", XsdHelper.getName(provider.getXsdPath(branch, "code").lastSegment));
	}

	@Test
	public void mappingNamesWithNamespacesThatHoldSlashes() {
		assertEquals(Arrays.asList(new QName("http://x/y", "order"), new QName("item"), new QName("http://z/", "sku")),
				XsdMapping.getQNames("{http://x/y}order/item/{http://z/}sku[Element]"));
		// getQName returns only the last segment, with that segment's own namespace.
		assertEquals(new QName("urn:b", "item"), XsdMapping.getQName("{urn:a}order/{urn:b}item[Element]"));
		// The relationship name drops the parent's namespace and adds the [Element] suffix.
		assertEquals("order/item[Element]",
				XsdMapping.getRelationshipMappingName(new QName("urn:a", "order"), new QName("item")));
		assertSame(XsdObjectType.ATTRIBUTE, XsdObjectType.getBySuffix("item/line[Attribute]"));
		assertEquals("item/line", XsdObjectType.removeSuffix("item/line[Attribute]"));
	}

	@Test
	public void classMappingOfTypesAndContainers() throws Exception {
		XmlSchemaCollection schemas = TestSchemas.load("order.xsd", "tree.xsd");
		XmlSchemaComplexType order = (XmlSchemaComplexType) schemas.getTypeByQName(new QName(TestSchemas.SHOP, "Order"));
		XmlSchemaComplexType item = (XmlSchemaComplexType) schemas.getTypeByQName(new QName(TestSchemas.SHOP, "Item"));
		// The two-argument form lists names sorted alphabetically: for Item, line, qty, sku, not
		// the document order sku, qty. It leaves out Order's customer, item and note, which are
		// listed by the three-argument form instead; there a null target takes all, and the Item
		// type keeps only item.
		assertEquals(Arrays.asList("id[Attribute]"), XsdMapping.getMappingNames(order, schemas));
		assertEquals(Arrays.asList("line[Attribute]", "qty[Element]", "sku[Element]"), XsdMapping.getMappingNames(item, schemas));
		assertEquals(Arrays.asList("customer[Element]", "item[Element]", "note[Element]"),
				XsdMapping.getMappingNames(order, null, schemas));
		assertEquals(Arrays.asList("item[Element]"), XsdMapping.getMappingNames(order, item, schemas));
		// Element names are the global elements declared with this type, in "{namespace}local"
		// form.
		assertEquals(Arrays.asList("{urn:shop}order"), XsdMapping.getElementNames(order, schemas));
		assertEquals("item", XsdHelper.getName(XsdMapping.getClassMappedObject("{urn:shop}Order/item[ComplexType]", schemas)));

		XmlSchemaElement wrap = TestSchemas.element(schemas, "urn:tree", "wrap");
		// wrap is reported as a container node and is not class-mappable, while the Order type is.
		assertTrue(XsdMapping.isContainerNode(wrap, schemas));
		assertFalse(XsdMapping.isClassMappable(wrap, schemas));
		assertTrue(XsdMapping.isClassMappable(order, schemas));
		assertFalse(XsdMapping.isClassMappable(TestSchemas.element(schemas, "urn:tree", "tree"), schemas));

		XmlSchemaElement box = TestSchemas.element(schemas, "urn:tree", "box");
		XmlSchemaObject small = new XmlSchemaObjectProvider(schemas).getXmlSchemaObject("{urn:tree}box/small");
		assertTrue(XsdHelper.isInnerObject(box, small, schemas));
	}

	@Test
	public void qualifiedNamesFollowTheFormDefault() throws Exception {
		XmlSchemaCollection schemas = TestSchemas.load("order.xsd", "flags.xsd");
		XmlSchemaComplexType order = (XmlSchemaComplexType) schemas.getTypeByQName(new QName(TestSchemas.SHOP, "Order"));
		// Index 1 is item, the second of Order's elements customer, item, note.
		XmlSchemaElement item = XsdHelper.getXmlSchemaElements(order, schemas).get(1);
		assertTrue(XsdHelper.isQualifierRequired(item));
		// The qualifier test separates the global doc element from flag, an element local to doc's
		// type in flags.xsd, and from the id attribute of order.
		assertTrue(XsdHelper.isQualifierRequired(TestSchemas.element(schemas, TestSchemas.FLAGS, "doc")));
		XmlSchemaElement flag = XsdHelper.getXmlSchemaElements(
				XsdHelper.getComplextType(TestSchemas.element(schemas, TestSchemas.FLAGS, "doc"), schemas), schemas).get(0);
		assertFalse(XsdHelper.isQualifierRequired(flag));
		assertFalse(XsdHelper.isQualifierRequired(new XmlSchemaObjectProvider(schemas).getXmlSchemaObject("{urn:shop}order/id")));
	}
}
