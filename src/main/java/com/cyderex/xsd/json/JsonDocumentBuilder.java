package com.cyderex.xsd.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaComplexType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaElement;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaType;
import com.cyderex.xsd.Utils;
import com.cyderex.xsd.XsdHelper;
import com.cyderex.xsd.documents.DocumentNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.commons.lang.ArrayUtils;

/**
 * This class allows the population of a JSON document from a list of
 * XmlSchemaElement of the schemas collection corresponding to a flat node
 * layout.
 *
 */
public class JsonDocumentBuilder extends AbstractJsonDocument {

	/**
	 * The map associating each node in the supplied schemas with its value.
	 */
	protected final Map<DocumentNode, Object> nodeValues = new HashMap<DocumentNode, Object>();

	// true if the JsonBuilder build a single document that will be used as child
	// for an array
	private final boolean insideArray;

	// minCard of the root element
	private final long rootMinCard;

	/**
	 * Creates a new {@link JsonDocumentBuilder} using the XML schema element as root
	 * of the schemas collection.
	 *
	 * @param rootXmlSchemaElement
	 *            the element of the schema collection to
	 *            consider as root
	 * @param schemas
	 *            the XML schemas collection containing the element passed as the
	 *            first argument
	 * @param insideArray true if the built document will be used as child of an array
	 * @param minCard the minOccurs of the rootXmlSchemaElement
	 */
	public JsonDocumentBuilder(XmlSchemaElement rootXmlSchemaElement, XmlSchemaCollection schemas, boolean insideArray, long minCard) {
		super(rootXmlSchemaElement, schemas, false);
		this.insideArray = insideArray;
		this.rootMinCard = minCard;
	}

	/**
	 * Creates a new {@link JsonDocumentBuilder} using the XML schema element as root
	 * of the schemas collection.
     *
     * @param rootQName
     *            the element of the schema collection to
     *            consider as root
     * @param elementType the type of the element inside the schemas collection
     * @param schemas
     *            the XML schemas collection containing the element passed as the
     *            first argument
	 * @param insideArray true if the built document will be used as child of an array
	 * @param minCard the minOccurs of the root element
	 */
	public JsonDocumentBuilder(QName rootQName, XmlSchemaType elementType, XmlSchemaCollection schemas, boolean insideArray, long minCard) {
	    super(rootQName, elementType, schemas, false);
        this.insideArray = insideArray;
        this.rootMinCard = minCard;
    }

	/**
	 * Builds a JSON document using the nodes' values specified by using the
	 * {@link #setNodeValue(DocumentNode, Object)} method and the schemas
	 * collection.
	 *
	 * @return a JSON document containing all values
	 * @throws Exception
	 *             if an error occurs
	 */
	public JsonNode build() throws Exception {
		// Build the root element
		boolean atLeastOneNodeSet = false;
		// The document starts as an empty object; each node with a value is merged into it below.
		JsonNode rootJsonNode = JsonNodeFactory.instance.objectNode();
		for (DocumentNode node : getNodes()) {
			Object value = getNodeValue(node);
			// Null and JSON null values are skipped and do not count as set, so a builder holding
			// only nulls reports no node set.
			if (value != null && !(value instanceof NullNode)) {
				atLeastOneNodeSet = true;
				appendNode(rootJsonNode, node, value);
			}
		}

		// If the root object has exactly one field and that field holds an object or array, the
		// wrapper is dropped: {"order": {...}} becomes {...}. A single scalar field keeps its
		// wrapper.
		if (rootJsonNode.size() == 1 && rootJsonNode.fields().next().getValue().isContainerNode()) {
			rootJsonNode = rootJsonNode.get(rootJsonNode.fields().next().getKey());
		}

		// An optional root (minCard 0) inside an array with nothing set yields null, so the caller
		// can leave the array entry out. A required root still yields an object, possibly empty.
		if (insideArray && !atLeastOneNodeSet && rootMinCard == 0) {
			return null;
		} else {
			// Fixing applies only to complex root types. For an array root each object element is
			// fixed and other elements are left as they are.
			XmlSchemaComplexType complexType = XsdHelper.getComplextType(rootXmlSchemaElement, schemas);
			if (complexType != null) {
				if (rootJsonNode instanceof ObjectNode) {
					fixNode((ObjectNode) rootJsonNode, complexType);
				} else if (rootJsonNode instanceof ArrayNode) {
					for (int i = 0; i < ((ArrayNode) rootJsonNode).size(); i++) {
						if(((ArrayNode) rootJsonNode).get(i) instanceof ObjectNode)
						fixNode((ObjectNode)((ArrayNode) rootJsonNode).get(i) , complexType);
					}
					return rootJsonNode;
				}
			}

			return rootJsonNode;
		}
	}

	/**
	 * Set the value to associate with the supplied node.
	 *
	 * @param node
	 *            a node in the XML schemas collection
	 * @param value
	 *            the value to apply on the supplied node
	 */
	public void setNodeValue(DocumentNode node, Object value) {
		nodeValues.put(node, value);
	}

	/**
	 * Returns the previously set value for the supplied node.
	 *
	 * @param node
	 *            a node in the XML schemas collection
	 * @return the value previously set for the supplied node or <code>null</code>
	 *         if none
	 */
	public Object getNodeValue(DocumentNode node) {
		return nodeValues.get(node);
	}

	/**
	 * Appends the supplied node value in the proper position of the JSON
	 * document.
	 */
	private void appendNode(JsonNode jsonNode, DocumentNode node, Object nodeValue) throws Exception {
		// First go to the proper position for insertion, creating missing
		// parents
		JsonNode parentNode = jsonNode;
		// Counts the parent containers consumed, including the one that resolved to an array; the
		// per-value walk below resumes from this index.
		int i = 0;

		for (XmlSchemaElement parentEl : node.getInfo().getParentContainers()) {
			parentNode = locateNode(parentNode, parentEl);
			i++;
			// Stop at the first array so the remaining parents are created once for each array
			// element.
			if (parentNode instanceof ArrayNode)
				break;
		}

		Object[] values = Utils.asObjectArray(nodeValue);

		// When any parent container repeats, values[k] is placed under array element k, so three
		// values fill or reuse elements 0, 1 and 2.
		if (JsonDocumentUtils.isSonOfArray(node)) {
			JsonNode parentArray = parentNode;
			List<XmlSchemaElement> parents = node.getInfo().getParentContainers();
			for (int index = 0; index < values.length; index++) {
				parentNode = parentArray;
				for (int j = i; j < parents.size(); j++) {
					XmlSchemaElement parent = parents.get(j);
					// Values are handled in ascending index order, so a short array grows by one
					// new element on each pass.
					if (parentNode instanceof ArrayNode && ((ArrayNode) parentNode).size() <= index) {
						((ArrayNode) parentNode).add(JsonNodeFactory.instance.objectNode());
						parentNode = ((ArrayNode) parentNode).get(index);
						((ObjectNode) parentNode).set(getDom4jQName(parent).getName(), JsonNodeFactory.instance.objectNode());
						parentNode = ((ObjectNode) parentNode).get(getDom4jQName(parent).getName());
					} else if (parentNode instanceof ArrayNode && ((ArrayNode) parentNode).size() > index) {
						parentNode = ((ArrayNode) parentNode).get(index);
						if(!((ObjectNode) parentNode).has(getDom4jQName(parent).getName()))
							((ObjectNode) parentNode).set(getDom4jQName(parent).getName(), JsonNodeFactory.instance.objectNode());
						parentNode = ((ObjectNode) parentNode).get(getDom4jQName(parent).getName());
					} else if (parentNode instanceof ObjectNode) {
						if(!((ObjectNode) parentNode).has(getDom4jQName(parent).getName()))
							((ObjectNode) parentNode).set(getDom4jQName(parent).getName(), JsonNodeFactory.instance.objectNode());
						parentNode = ((ObjectNode) parentNode).get(getDom4jQName(parent).getName());
					}
				}

				// The final container is either the object reached or the element at this index of
				// an array, appended if needed.
				ObjectNode objectNode = null;
				if (parentNode instanceof ObjectNode)
					objectNode = (ObjectNode) parentNode;
				else {
					if(parentNode instanceof ArrayNode && ((ArrayNode) parentNode).size() <= index)
						((ArrayNode) parentNode).add(JsonNodeFactory.instance.objectNode());
					objectNode = (ObjectNode) ((ArrayNode) parentNode).get(index);
				}
				appendNode(objectNode, values[index], node, 0);
			}
		} else {

			// A repeating node given exactly one ArrayNode stores that array as it is; otherwise a
			// new array is filled with one entry per value.
			if (node.isMaxCardMany()) {
				int index = 0;

				if(values.length == 1 && values[0] instanceof ArrayNode){
					if (parentNode instanceof ObjectNode) {
						((ObjectNode) parentNode).set(XsdHelper.getName(node.getInfo().getXmlSchemaObject()), (ArrayNode) values[0]);
					}
				}else{
					ArrayNode arrayNode = JsonNodeFactory.instance.arrayNode();
					if (parentNode instanceof ObjectNode) {
						((ObjectNode) parentNode).set(XsdHelper.getName(node.getInfo().getXmlSchemaObject()), arrayNode);
					}
					for (Object nodeValueElement : values) {
						appendNode(arrayNode, nodeValueElement, node, index++);
					}
				}
			}
			else {
				// A single-valued node writes only its first value; an empty value array writes
				// nothing.
				if (!ArrayUtils.isEmpty(values)) {
					appendNode(parentNode, values[0], node, 0);
				}
			}
		}
	}

	/**
	 * Writes one value under the node's name in an object target, or appends it to an array
	 * target.
	 */
	private void appendNode(JsonNode jsonNode, Object nodeValue, DocumentNode node, int index) throws Exception {
		XmlSchemaObject schemaElement = node.getInfo().getXmlSchemaObject();
		XmlSchemaType schemaType = XsdHelper.getSchemaType(schemaElement, schemas);
		String nodeName = XsdHelper.getName(schemaElement);

		if (schemaType instanceof XmlSchemaSimpleType) {
			XmlSchemaSimpleType simpleType = (XmlSchemaSimpleType)schemaType;
			// For a complex node targeting an array, only an empty object is ensured at the index;
			// the value itself is not written here.
			if (jsonNode instanceof ArrayNode && node.getInfo().isComplex() ) {
				if( jsonNode.size() <= index){
					((ArrayNode) jsonNode).add(JsonNodeFactory.instance.objectNode());
				}
			} else {
				setSimpleNode(jsonNode, nodeName, simpleType, nodeValue);
			}
		} else {
			if(nodeValue instanceof String){
				ObjectMapper mapper = new ObjectMapper();
				// readTree throws on text that is not JSON, and the exception propagates out of
				// build.
				JsonNode jsonValue = mapper.readTree((String) nodeValue);
				if (jsonNode instanceof ObjectNode) {
					((ObjectNode) jsonNode).set(nodeName, jsonValue);
				}else if(jsonNode instanceof ArrayNode){
					((ArrayNode) jsonNode).add(jsonValue);
				}
			}else if (nodeValue instanceof JsonNode) {
				if (jsonNode instanceof ObjectNode) {
					((ObjectNode) jsonNode).set(nodeName, (JsonNode) nodeValue);
				} else if (jsonNode instanceof ArrayNode) {
					((ArrayNode) jsonNode).add((JsonNode) nodeValue);
				}
			}
		}
	}

}
