/*
 * Checks the flat list of document nodes derived from a root element. It covers node order, ids,
 * labels and types, the difference between input and output nodes for fixed attributes, and how
 * recursive and nested repeating structures are cut short.
 */
package com.cyderex.xsd.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.xsd.TestSchemas;
import com.cyderex.xsd.XsdBaseType;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DocumentNodesTest {

	@Test
	public void inputNodesOfAnOrder() throws Exception {
		XmlSchemaCollection schemas = TestSchemas.load("order.xsd");
		List<DocumentNode> nodes = new DocumentNodes(TestSchemas.element(schemas, TestSchemas.SHOP, "order"), schemas)
				.getInputNodes();
		// Nodes come depth first, with a parent's child elements in schema order and its
		// attributes after them: line follows qty, and id comes last.
		assertEquals("[order, order$customer, order$customer$name, order$item, order$item$sku, order$item$qty,"
				+ " order$item$line, order$note, order$id]", ids(nodes).toString());
		DocumentNode item = nodes.get(3);
		// Labels use '/' between steps, '@' before attributes, and " [array]" for repeating nodes.
		assertEquals("order/item [array]", item.getLabel());
		assertTrue(item.isComplex() && item.isMaxCardMany());
		DocumentNode line = nodes.get(6);
		assertEquals("order/item/@line", line.getLabel());
		assertEquals(XsdBaseType.INT, line.getType());
		assertTrue(line.isParentIndexed());
	}

	@Test
	public void fixedAttributesAreOutputNodesOnly() throws Exception {
		XmlSchemaCollection schemas = TestSchemas.load("flags.xsd");
		DocumentNodes nodes = new DocumentNodes(TestSchemas.element(schemas, TestSchemas.FLAGS, "doc"), schemas);
		// The fixed attribute kind is absent from the input nodes but present among the output
		// nodes.
		assertEquals("[doc, doc$flag, doc$flag$n, doc$v]", ids(nodes.getInputNodes()).toString());
		assertEquals("[doc, doc$flag, doc$flag$kind, doc$flag$n, doc$v]", ids(nodes.getOutputNodes()).toString());
	}

	@Test
	public void loopsStopAndRepeatsInsideRepeatsAreLeftOut() throws Exception {
		XmlSchemaCollection schemas = TestSchemas.load("tree.xsd");
		// The recursive child of tree appears at two levels, tree$child and tree$child$child, and
		// the list stops there.
		assertEquals("[tree, tree$label, tree$child, tree$child$label, tree$child$child]",
				ids(new DocumentNodes(TestSchemas.element(schemas, "urn:tree", "tree"), schemas).getInputNodes()).toString());
		assertEquals("[box, box$small, box$large, box$pad, box$row, box$mark, box$size]",
				ids(new DocumentNodes(TestSchemas.element(schemas, "urn:tree", "box"), schemas).getInputNodes()).toString());
	}

	private static List<String> ids(List<DocumentNode> nodes) {
		List<String> ids = new ArrayList<String>();
		for (DocumentNode node : nodes) {
			ids.add(node.getId());
		}
		return ids;
	}
}
