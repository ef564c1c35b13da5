/*
 * Walks a JSON object tree against an XML Schema complex type and reshapes it to match. The public
 * fixNode copies the node's fields, then fixGroup walks the type's model groups, base type of a
 * complex content extension first. It adds placeholders for missing required elements and fills an
 * empty choice with its first member. It then applies fixed and default values to simple children
 * and recurses into complex children that are objects. Attributes come last: values are converted
 * through the schema's base-type converters, blank optional and prohibited ones are removed, and
 * fixed and default values are applied.
 */
package com.cyderex.xsd.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.ValueNode;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchema;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaAttribute;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaChoice;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaComplexContent;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaComplexContentExtension;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaComplexType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaElement;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaGroupBase;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaParticle;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaType;
import com.cyderex.xsd.XsdBaseType;
import com.cyderex.xsd.XsdBaseTypeConverters;
import com.cyderex.xsd.XsdHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.QName;

public class AbstractSchemaAwareJsonDocument {

	/**
	 * Every lookup here goes through this collection: extension base types, element and attribute
	 * types, and namespace prefixes.
	 */
	protected final XmlSchemaCollection schemas;

	public AbstractSchemaAwareJsonDocument(XmlSchemaCollection schemas) {
		super();
		this.schemas = schemas;
	}

	/**
	 * The fields are copied before anything changes, so fixGroup judges presence by the input
	 * values; childrenElementMap starts empty and gathers every schema element kept or created,
	 * for the later default and recursion pass.
	 */
	protected void fixNode(ObjectNode nodeToFix, XmlSchemaComplexType complexType) throws Exception {

		Map<String, JsonNode> childrenMap = new HashMap<String, JsonNode>();
		populateChildrenMap(nodeToFix, childrenMap);
		Map<String, XmlSchemaElement> childrenElementMap = new HashMap<String, XmlSchemaElement>();

		fixNode(nodeToFix, complexType, childrenMap, childrenElementMap);
		// Attributes are fixed after the fields, for the root as for a child.
		fixAttributes(nodeToFix, complexType);

	}

	/**
	 * Both maps are passed through unchanged, so a base type's elements and the extension's own
	 * elements land in the same childrenElementMap for one node.
	 */
	protected void fixNode(ObjectNode nodeToFix, XmlSchemaComplexType complexType,
			Map<String, JsonNode> childrenMap, Map<String, XmlSchemaElement> childrenElementMap)
					throws Exception {
		// the model group should be present into extension, content or
		// particle;
		XmlSchemaParticle particle = complexType.getParticle();
		// Only complex content with an extension is followed; a type with its own particle, or a
		// restriction, skips this and adds no inherited fields.
		if (particle == null && complexType.getContentModel() instanceof XmlSchemaComplexContent) {
			XmlSchemaComplexContent complexContent = (XmlSchemaComplexContent) complexType.getContentModel();
			if (complexContent.getContent() instanceof XmlSchemaComplexContentExtension) {
				XmlSchemaComplexContentExtension ext = (XmlSchemaComplexContentExtension) complexContent.getContent();
				XmlSchemaType baseType = schemas.getTypeByQName(ext.getBaseTypeName());
				if (baseType instanceof XmlSchemaComplexType) {
					// The base type is walked first, so its elements are placed and registered
					// before the extension's.
					fixNode(nodeToFix, (XmlSchemaComplexType) baseType, childrenMap, childrenElementMap);
				}
				particle = ext.getParticle();
			}
		}

		if (particle instanceof XmlSchemaGroupBase) {
			fixGroup(nodeToFix, (XmlSchemaGroupBase) particle, childrenMap, childrenElementMap);
		}

	}

	/**
	 * Works on an object or an array container; schema items are matched to JSON fields by local
	 * name only, so namespaces play no part in the match.
	 */
	private void fixGroup(JsonNode container, XmlSchemaGroupBase groupBase, Map<String, JsonNode> childrenMap,
			Map<String, XmlSchemaElement> childrenElementMap) throws Exception {

		boolean isChoice = groupBase instanceof XmlSchemaChoice;

		// Local to this call and not shared with nested groups; it only tells whether the choice
		// got any member.
		Map<String, JsonNode> addedNodes = new HashMap<String, JsonNode>();

		// Only for choice: save the first element node.
		XmlSchemaElement choiceElement = null;

		Iterator<?> iterator = groupBase.getItems().getIterator();
		while (iterator.hasNext()) {
			XmlSchemaObject xmlSchemaObject = (XmlSchemaObject) iterator.next();
			String nodeKey = getKey(xmlSchemaObject);
			// Read from the snapshot, so presence depends on the input and not on fields this pass
			// has already written.
			JsonNode innerNode = childrenMap.get(nodeKey);

			if (xmlSchemaObject instanceof XmlSchemaElement) {
				XmlSchemaElement xmlSchemaElement = (XmlSchemaElement) xmlSchemaObject;
				long finalNodeCount = xmlSchemaElement.getMinOccurs();
				if (innerNode != null) {
					addedNodes.put(nodeKey, innerNode);
					childrenElementMap.put(nodeKey, xmlSchemaElement);
					// On an object this writes the same value back under its key; on an array it
					// appends it.
					if (container instanceof ObjectNode) {
						((ObjectNode) container).set(nodeKey, innerNode);
					} else if (container instanceof ArrayNode) {
						((ArrayNode) container).add(innerNode);
					}
				}

				// Choice members never get placeholders inside the loop. Only the first member is
				// remembered, so one can be created after the loop when no member is present. A
				// present key keeps its values as given, even short of minOccurs.
				if (isChoice || finalNodeCount <= 0 || innerNode != null) {
					if(isChoice && choiceElement == null ) {
						choiceElement = xmlSchemaElement;
					}
					continue;
				}
				QName qName = getDom4jQName(xmlSchemaElement);
				// Example: an absent complex element with minOccurs 2 and maxOccurs 3 in an object
				// container sets its key to a new empty array twice, the second replacing the
				// first, so one field results; an array container gets two empty objects appended.
				for (int i = 0; i < finalNodeCount; i++) {
					ObjectNode emptyChild = JsonNodeFactory.instance.objectNode();
					ArrayNode emptyArray = JsonNodeFactory.instance.arrayNode();

					if (container instanceof ObjectNode) {
						// Only the element's own schema type is checked here; a simple type gets a
						// JSON null that fixDefault can later fill.
						if (xmlSchemaElement.getSchemaType() instanceof XmlSchemaSimpleType) {
							((ObjectNode) container).set(qName.getName(), JsonNodeFactory.instance.nullNode());
						} else if (xmlSchemaElement.getMaxOccurs() == 1) {
							((ObjectNode) container).set(qName.getName(), emptyChild);
						} else {
							((ObjectNode) container).set(qName.getName(), emptyArray);
						}
					} else if (container instanceof ArrayNode) {
						((ArrayNode) container).add(emptyChild);
					}

					childrenElementMap.put(qName.getName(), xmlSchemaElement);
					// Records the empty object even when a null or an array was written; only the
					// entry's presence is used.
					addedNodes.put(qName.getName(), emptyChild);
				}

			} else if (xmlSchemaObject instanceof XmlSchemaGroupBase) {
				// The nested group shares this container and both maps, so its fields land
				// directly on this node.
				fixGroup(container, (XmlSchemaGroupBase) xmlSchemaObject, childrenMap, childrenElementMap);
			}

		}

		// if it's a choice and no element is present, initialize it with
		// the first element. complex node will be set when it or children are
		// set
		if (isChoice && addedNodes.isEmpty() && choiceElement != null) {
			QName qName = getDom4jQName(choiceElement);

			// A negative minOccurs is clamped to zero, and zero creates nothing, so an optional
			// choice stays empty; the placeholder is an empty object whatever the member's type.
			long nodeCount = Math.max(0, choiceElement.getMinOccurs());

			for (int i = 0; i < nodeCount; i++) {
				ObjectNode emptyChild = JsonNodeFactory.instance.objectNode();

				if (container instanceof ObjectNode) {
					((ObjectNode) container).set(qName.getName(), emptyChild);
				} else if (container instanceof ArrayNode) {
					((ArrayNode) container).add(emptyChild);
				}
				childrenElementMap.put(qName.getName(), choiceElement);
			}
		}

		// childrenElementMap is shared with nested groups and with base-type recursion, so this
		// pass also sees elements registered by those calls.
		// now iterate over all children of the current node.
		// for each node applies a default value or initialize the empty simple
		// node or for complex type, but only if the entry is ObjectNode
		for (Entry<String, XmlSchemaElement> entry : childrenElementMap.entrySet()) {

			String nodeKey = entry.getKey();
			XmlSchemaElement xmlSchemaElement = entry.getValue();

			// The element's type is resolved through the collection here, rather than read from
			// the element alone as for placeholders.
			XmlSchemaType type = XsdHelper.getSchemaType(xmlSchemaElement, schemas);
			if (type instanceof XmlSchemaSimpleType) {
				if (container instanceof ObjectNode) {
					fixDefault(nodeKey, (ObjectNode) container, xmlSchemaElement);
				}
			} else if (type instanceof XmlSchemaComplexType && container.get(nodeKey) instanceof ObjectNode) {
				fixNode((ObjectNode) container.get(nodeKey), (XmlSchemaComplexType) type);
			}
		}

	}

	/**
	 * Scalar fields are captured before any attribute is set or removed, so later passes can still
	 * see their original values.
	 */
	private void fixAttributes(JsonNode nodeToFix, XmlSchemaComplexType complexType) throws Exception {

		Map<String, Object> attributeValues = new HashMap<String, Object>();
		Iterator<Entry<String, JsonNode>> it = nodeToFix.fields();
		while (it.hasNext()) {
			Entry<String, JsonNode> node = it.next();
			if (node.getValue() instanceof ValueNode) {
				attributeValues.put(node.getKey(), node.getValue());
			}
		}

		fixAttributes(nodeToFix, complexType, attributeValues);
	}

	private void fixAttributes(JsonNode nodeToFix, XmlSchemaComplexType complexType,
			Map<String, Object> attributeValues) throws Exception {
		// attributes inherited from a complex content extension are fixed
		// first, then the type's own attributes.
		if (complexType.getParticle() == null && complexType.getContentModel() instanceof XmlSchemaComplexContent) {
			XmlSchemaComplexContent complexContent = (XmlSchemaComplexContent) complexType.getContentModel();
			if (complexContent.getContent() instanceof XmlSchemaComplexContentExtension) {
				XmlSchemaComplexContentExtension ext = (XmlSchemaComplexContentExtension) complexContent.getContent();
				XmlSchemaType baseType = schemas.getTypeByQName(ext.getBaseTypeName());
				if (baseType instanceof XmlSchemaComplexType) {
					// Inherited attributes are handled first, with the same captured values passed
					// down.
					fixAttributes(nodeToFix, (XmlSchemaComplexType) baseType, attributeValues);
				}
			}
		}

		Iterator<?> iterator = complexType.getAttributes().getIterator();
		while (iterator.hasNext()) {
			XmlSchemaAttribute xmlSchemaAttribute = (XmlSchemaAttribute) iterator.next();
			// The cast expects the attribute's type to resolve to a simple type or to null; null
			// skips conversion in setAttribute.
			XmlSchemaSimpleType simpleType = (XmlSchemaSimpleType) XsdHelper.getSchemaType(xmlSchemaAttribute,
					schemas);
			javax.xml.namespace.QName qName = XsdHelper.getQName(xmlSchemaAttribute);
			
			JsonNode attributeValue = nodeToFix.get(qName.getLocalPart());
			// The current field wins; the captured value is used when an earlier pass, such as one
			// for a base type, has removed the field.
			Object value = (attributeValue != null) ? attributeValue : attributeValues.get(qName.getLocalPart());
			
			setAttribute(nodeToFix, xmlSchemaAttribute, simpleType, value);
		}

	}

	private void setAttribute(JsonNode nodeToFix, XmlSchemaAttribute xmlSchemaAttribute, XmlSchemaSimpleType simpleType,
			Object value) throws Exception {
		String strValue = null;
		// A JSON scalar converts by its text: a string node's toString would keep the quotes.
		if (value instanceof ValueNode) {
			// A JSON null becomes null, so it is treated like a missing value.
			value = ((ValueNode) value).isNull() ? null : ((ValueNode) value).asText();
		}
		if (value != null && simpleType != null) {
			XsdBaseType baseType = XsdBaseType.get(simpleType, schemas);
			try {
				strValue = XsdBaseTypeConverters.toStringValue(baseType, value);
			} catch (Exception e) {
				// Any conversion failure is reported as an IllegalArgumentException naming the
				// value and the type.
				throw new IllegalArgumentException("Incompatible value '" + value + "' for type '" + simpleType.getName() + "'");
			}
		}

		String qName = getDom4jQName(xmlSchemaAttribute).getName();
		// A blank value removes an optional attribute that has no fixed or default value, and
		// returns. Any other falls through so it is still written.
		if (StringUtils.isBlank(strValue)) {
			JsonNode attributeNode = nodeToFix.get(qName);
			// A required attribute, or one with a fixed or default value, falls through so it is
			// written.
			if (!"required".equals(xmlSchemaAttribute.getUse().getValue())
					&& StringUtils.isEmpty(StringUtils.defaultIfEmpty(xmlSchemaAttribute.getFixedValue(), xmlSchemaAttribute.getDefaultValue()))) {
				if (attributeNode != null && nodeToFix instanceof ObjectNode)
					((ObjectNode) nodeToFix).remove(qName);
				return;
			}
		} else if ("prohibited".equals(xmlSchemaAttribute.getUse().getValue())) {
			JsonNode attributeNode = nodeToFix.get(qName);
			if (attributeNode != null && nodeToFix instanceof ObjectNode)
				((ObjectNode) nodeToFix).remove(qName);
			return;
		}
		
		// The fixed value overrides the given one, and the default fills in for a missing one.
		strValue = StringUtils.defaultIfEmpty(xmlSchemaAttribute.getFixedValue(), strValue);
		// defaultString turns a remaining null into an empty string, so a required attribute with
		// no value, fixed or default is written as empty.
		strValue = StringUtils.defaultString(StringUtils.defaultIfEmpty(strValue, xmlSchemaAttribute.getDefaultValue()));
		
		// An array container is never written to.
		if (nodeToFix instanceof ObjectNode)
			setSimpleNode((ObjectNode) nodeToFix, qName, simpleType, strValue);

	}

	/**
	 * The field is read and written under the element's own name. A non-blank fixed value always
	 * overwrites; otherwise the default is written only when the field is missing or JSON null, so
	 * any given value, even an empty string, stays.
	 */
	protected void fixDefault(String fieldName, ObjectNode node, XmlSchemaElement xmlSchemaElement) {
		if (!StringUtils.isBlank(xmlSchemaElement.getFixedValue())) {
			node.put(xmlSchemaElement.getName(), xmlSchemaElement.getFixedValue());
		} else {
			JsonNode valueNode = node.get(xmlSchemaElement.getName());
			if (valueNode == null || valueNode.isNull() || valueNode instanceof NullNode) {
				node.put(xmlSchemaElement.getName(), xmlSchemaElement.getDefaultValue());
			}
		}
	}

	/**
	 * A blank namespace gives an unprefixed name; otherwise the prefix comes from the namespace
	 * context of the schema registered for that URI.
	 */
	protected QName toDom4jQName(javax.xml.namespace.QName qName) {

		String nsUri = qName.getNamespaceURI();
		if (StringUtils.isBlank(nsUri)) {
			return QName.get(qName.getLocalPart());
		}

		XmlSchema schema = schemas.schemaForNamespace(nsUri);
		String prefix = schema.getNamespaceContext().getPrefix(nsUri);

		return QName.get(qName.getLocalPart(), prefix, nsUri);

	}

	/**
	 * Items with no QName fall back to their plain name, unprefixed.
	 */
	protected QName getDom4jQName(XmlSchemaObject xmlSchemaObject) {

		javax.xml.namespace.QName qName = XsdHelper.getQName(xmlSchemaObject);

		if (qName == null) {
			return QName.get(XsdHelper.getName(xmlSchemaObject));
		}

		return toDom4jQName(qName);
	}

	protected JsonNode locateNode(JsonNode container, XmlSchemaElement xmlSchemaElement) {
		return locateNode(container, xmlSchemaElement, 0);
	}

	/**
	 * The creation path casts the container to ObjectNode, so it must be an object whenever the
	 * field has to be created. Example: with two items in an array field, index 1 returns the
	 * second, index 2 appends a third object, and index 5 replaces the field.
	 */
	protected JsonNode locateNode(JsonNode container, XmlSchemaElement xmlSchemaElement, int index) {
		QName qName = getDom4jQName(xmlSchemaElement);

		JsonNode node = null;
		// Index 0 reads the field directly, while a positive index reads from an array field. The
		// index just past the end of an existing array appends a new object to it; any other index
		// past the end falls through to creation, which replaces the field.
		if (index > 0) {
			ArrayNode nodes = getNodes(container, qName);
			if (nodes.size() > index) {
				return nodes.get(index);
			}
			// The identity check tells the real field apart from the detached empty array getNodes
			// returns when there is none.
			if (nodes.size() == index && container.get(qName.getName()) == nodes) {
				return nodes.addObject();
			}
		} else {
			node = getNode(container, qName);
		}

		if (node == null) {
			// The new node is an array for a repeating element and an object otherwise, whatever
			// the index.
			if (xmlSchemaElement.getMaxOccurs() > 1) {
				node = JsonNodeFactory.instance.arrayNode();
			} else {
				node = JsonNodeFactory.instance.objectNode();
			}
			((ObjectNode) container).set(qName.getName(), node);
		}

		return node;
	}

	protected JsonNode getNode(JsonNode parent, QName qName) {
		return parent.get(qName.getName());
	}

	/**
	 * A missing or non-array field yields a new detached array, so callers can read its size
	 * without a null check; adding to it does not change the parent.
	 */
	protected ArrayNode getNodes(JsonNode parent, QName qName) {
		ArrayNode result = JsonNodeFactory.instance.arrayNode();
		JsonNode existing = parent.get(qName.getName());
		if (existing != null && existing.isArray())
			result = (ArrayNode) existing;
		return result;
	}

	/**
	 * Keys match JSON field names by local part only; an object that is not a schema item falls
	 * back to its hash code as text.
	 */
	private String getKey(Object obj) {
		if (obj instanceof XmlSchemaObject) {
			javax.xml.namespace.QName qName = XsdHelper.getQName((XmlSchemaObject) obj);
			if (qName != null) {
				return qName.getLocalPart();
			} else {
				return XsdHelper.getName((XmlSchemaObject) obj);
			}
		}
		return Integer.toString(ObjectUtils.hashCode(obj));
	}

	/**
	 * Copies the field entries as they are before fixing starts.
	 */
	private void populateChildrenMap(JsonNode nodeToRead, Map<String, JsonNode> childrenMap) {
		Iterator<Entry<String, JsonNode>> it = nodeToRead.fields();
		while (it.hasNext()) {
			Entry<String, JsonNode> currentNode = it.next();
			childrenMap.put(currentNode.getKey(), currentNode.getValue());
		}
	}

	/**
	 * The base type resolved from the schema decides how JsonDocumentUtils stores the value.
	 */
	protected void setSimpleNode(JsonNode parent, String propName, XmlSchemaSimpleType type, Object value) throws Exception {
		XsdBaseType baseType = XsdBaseType.get(type, schemas);
		JsonDocumentUtils.setValue(parent, propName, baseType, value);
	}

}
