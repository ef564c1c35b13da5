package com.cyderex.xsd.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.ValueNode;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaElement;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaType;
import com.cyderex.xsd.XsdBaseType;
import com.cyderex.xsd.XsdBaseTypeConverters;
import com.cyderex.xsd.XsdHelper;
import com.cyderex.xsd.documents.DocumentNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Reads the value of each schema node from a JSON document, following the layout produced by
 * JsonDocumentBuilder.
 */
public class JsonDocumentReader extends AbstractJsonDocument {

	/**
	 * Creates a new {@link JsonDocumentReader} using the XML schema element as root
	 * of the schemas collection.
	 *
	 * @param rootXmlSchemaElement
	 *          the element of the schema collection to consider as root
	 * @param schemas
	 *          the XML schemas collection containing the element passed as the
	 *          first argument
	 */
	public JsonDocumentReader(XmlSchemaElement rootXmlSchemaElement, XmlSchemaCollection schemas) {
		super(rootXmlSchemaElement, schemas, true);
	}

	/**
	 * Creates a new {@link JsonDocumentReader} using the XML schema element as root
	 * of the schemas collection.
	 *
	 * @param rootQName
	 *          the element of the schema collection to consider as root
	 * @param elementType
	 *          the type of the element inside the schemas collection
	 * @param schemas
	 *          the XML schemas collection containing the element passed as the
	 *          first argument
	 */
	public JsonDocumentReader(QName rootQName, XmlSchemaType elementType, XmlSchemaCollection schemas) {
		super(rootQName, elementType, schemas, true);
	}

	/**
	 * Returns a map associating for each schema node its value in the supplied
	 * document.
	 *
	 * @param document
	 *          the document to read values
	 * @return a map with an entry, keyed by id, for each {@link DocumentNode}
	 * @throws Exception
	 *           if an error occurs
	 */
	public Map<String, Object> getNodeValues(JsonNode document) throws Exception {
		Map<String, Object> nodeValues = new HashMap<String, Object>();
		for (DocumentNode node : getNodes()) {
			// Every node gets an entry; nodes absent from the document map to null.
			nodeValues.put(node.getId(), getNodeValue(document, node));
		}
		return nodeValues;
	}

	/**
	 * Returns the value of the supplied node from the specified document if
	 * present.
	 *
	 * @param rootJsonNode
	 *          the document to read the value from
	 * @param node
	 *          the node whose value is read
	 * @return the value for the supplied node from the specified document or
	 *         <code>null</code> if unspecified
	 * @throws Exception
	 *           if an error occurs
	 */
	public Object getNodeValue(JsonNode rootJsonNode, DocumentNode node) throws Exception {
		if (rootJsonNode == null) {
			return null;
		}

		// A node whose path has one step is read from the document itself.
		Object jsonNode = rootJsonNode;
		// In this case, we cannot retrieve directly the node since name is
		// ambiguous. Need to walk all the way to the node and access the child
		// node of interest
		if (node.getInfo().getPath().size() > 1) {

			JsonNode parentNode = rootJsonNode;
			// Walk to the parent that is a direct child of the root element
			// (skip first parent)
			Iterator<XmlSchemaElement> it = node.getInfo().getParentContainers()
					.iterator();

			// skip root element
			it.next();
			// The first parent container is skipped because the document is taken to start inside
			// the root element. Once an array is met, the rest of the path is resolved per
			// element.
			while (it.hasNext()) {
				if (parentNode instanceof ObjectNode)
					parentNode = getNode(parentNode, it.next());
				else if (parentNode instanceof ArrayNode)
					return getValueInsideArray((ArrayNode) parentNode, node);

				// A missing or scalar intermediate step means the node has no value.
				if (parentNode == null || parentNode instanceof ValueNode) {
					// This is not allowed in a conform document
					return null;
				}
			}

			// Parent is positioned, so we can retrieve the exact node for the
			// given simple type.
			if (parentNode instanceof ObjectNode)
				jsonNode = ((ObjectNode) parentNode)
						.get(XsdHelper.getName(node.getInfo().getXmlSchemaObject()));
			else if(parentNode instanceof ArrayNode){
				// Only object elements contribute, so the result can be shorter than the array.
				ArrayNode parentArray = ((ArrayNode) parentNode);
				List<Object> values = new ArrayList<Object>();

				for(int i = 0; i < parentArray.size(); i++){
					if(parentArray.get(i) instanceof ObjectNode){
						Object value = parentArray.get(i).get(XsdHelper.getName(node.getInfo().getXmlSchemaObject()));
						if(value instanceof ValueNode){
							value = getSimpleNode((ValueNode) value, node.getType());
						}
						values.add(value);
					}
				}
				jsonNode = values.toArray();
			}
		}

		// Scalars are converted to Java values. Arrays become Object[] whose scalar entries are
		// converted and whose containers stay JsonNode.
		if(jsonNode instanceof ValueNode)
			return getSimpleNode((ValueNode)jsonNode, node.getType() );
		else if(jsonNode instanceof ArrayNode){
			Object[] array = new Object[((ArrayNode) jsonNode).size()];
			for(int i = 0; i < array.length; i++){
				if(((ArrayNode) jsonNode).get(i) instanceof ValueNode){
					array[i] = getSimpleNode(((ArrayNode) jsonNode).get(i), node.getType());
				}else{
					array[i] = ((ArrayNode) jsonNode).get(i);
				}
			}
			jsonNode = array;
		}
		return jsonNode;
	}

	/**
	 * Children are matched by QName local part only; the namespace is ignored. A null parent
	 * yields null.
	 */
	private JsonNode getNode(JsonNode parent, XmlSchemaElement element) {
		if (parent == null) {
			return null;
		}

		return parent.get(element.getQName().getLocalPart());
	}

	/**
	 * Collects the node's value from each array element, walking the parent path again inside
	 * every element.
	 */
	private Object getValueInsideArray(ArrayNode parentNode, DocumentNode node)
			throws Exception {
		List<Object> extractedArray = new ArrayList<Object>();
		for(int i = 0; i < parentNode.size(); i++){

		// For each element matching the sub-path, I need to check if it can contain
		// the path to the searched node
		Iterator<XmlSchemaElement> it = node.getInfo().getParentContainers()
				.iterator();

		// Skip first element
		it.next();
		JsonNode child = null;
		while (it.hasNext()) {
			if(child == null)
				child = parentNode.get(i);

			child = getNode(child, it.next());

		}
		// If the path cannot be completed, the whole result is null and values already collected
		// are discarded.
		if (child == null) {
			return null;
		}

			JsonNode valueNode = null;
			if (child instanceof ObjectNode) {
				valueNode = ((ObjectNode) child)
						.get(XsdHelper.getName(node.getInfo().getXmlSchemaObject()));

				if (valueNode instanceof ValueNode) {
					extractedArray.add(getSimpleNode((ValueNode) valueNode, node.getType()));
				}else{
					extractedArray.add(valueNode);
				}
			}

		}

		return extractedArray.toArray();
	}

	/**
	 * Type checks are ordered: booleans, then big integers as BigDecimal, then longs, then ints,
	 * then floating numbers as double. Containers are returned as JSON text, and other scalars go
	 * through the converter when a base type is known.
	 */
	private static Object getSimpleNode(JsonNode jsonNode, XsdBaseType xsdBaseType) throws Exception {
		if (jsonNode == null)
			return null;
		else if (jsonNode.isNull() || jsonNode instanceof NullNode) {
			return null;
		}else if (jsonNode.isBoolean()) {
			return jsonNode.asBoolean();
		} else if (jsonNode.isBigInteger()) {
			return jsonNode.decimalValue();
		} else if (jsonNode.isLong()) {
			return jsonNode.asLong();
		} else if (jsonNode.isInt()) {
			return jsonNode.asInt();
		} else if (jsonNode.isDouble() || jsonNode.isFloatingPointNumber()
				|| jsonNode.isBigDecimal()) {
			return jsonNode.asDouble();
		} else if(jsonNode instanceof ArrayNode || jsonNode instanceof ObjectNode){

			return jsonNode.toString();
		}else {
			if(xsdBaseType != null)
				return XsdBaseTypeConverters.toJavaValue(xsdBaseType, jsonNode.asText());
			else
				return jsonNode.asText();
		}
	}


}
