package com.cyderex.xsd.json.digesters;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaElement;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleType;
import com.cyderex.xsd.XsdHelper;
import com.cyderex.xsd.objects.IXsdObject;
import com.cyderex.xsd.objects.IXsdObjectProperty;
import com.cyderex.xsd.objects.IXsdProperty;
import com.cyderex.xsd.objects.IXsdValueProperty;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

/**
 * A Json digester which maps the Json model with the specified IXsdObject. This
 * digester can be used when the Json schema matches the data diagram schema.
 *
 */
public class JsonDocumentDigester {

	/** The JsonNode containing the entire json document. */
	private final JsonNode rootNode;

	/** The IXsdObject to map, the starting point. */
	private final IXsdObject rootObject;

	/**
	 * Instantiates a new Json document digester.
	 *
	 * @param rootNode
	 *            The node containing the Json document to parse.
	 * @param rootObject
	 *            The {@link IXsdObject} to use to map the Json.
	 */
	public JsonDocumentDigester(JsonNode rootNode, IXsdObject rootObject) {
		// Both arguments are checked here, so later methods dereference them without further
		// checks.
		if (rootNode == null) {
			throw new InvalidParameterException(
					"Invalid null roolElement parameter");
		}
		if (rootObject == null) {
			throw new InvalidParameterException(
					"Invalid null rootObject parameter");
		}
		this.rootNode = rootNode;
		this.rootObject = rootObject;
	}

	/**
	 * Digests the JsonDocument as specified.
	 *
	 * @return The persistent bean of the rootObject.
	 * @throws Exception
	 */
	public Object digest() throws Exception {
		fillObject(rootNode, rootObject);

		return rootObject.getPersistentBean();
	}

	/**
	 * Fills the given object with the values of the given Json node.
	 *
	 * @param node
	 *            The Json node to read.
	 * @param object
	 *            The object to fill.
	 * @throws Exception
	 */
	private void fillObject(JsonNode node, IXsdObject object) throws Exception {

		List<IXsdObjectProperty> xsdObjectProps = new ArrayList<IXsdObjectProperty>();

		// An element of simple type carries a single value. It is read from a field named after
		// the property, or failing that, from the node itself.
		if (object.getXmlSchemaObject() instanceof XmlSchemaElement
				&& XsdHelper.getSchemaType(
						object.getXmlSchemaObject(),
						object.getXmlSchemaCollection()) instanceof XmlSchemaSimpleType) {
			// find the value element and get from schema
			if (XsdHelper.getSchemaType(
					object.getXmlSchemaObject(),
					object.getXmlSchemaCollection()) instanceof XmlSchemaSimpleType) {
				// Only the first property is used. The object must have at least one property, or
				// next() throws NoSuchElementException.
				IXsdProperty xsdProperty = object.getProperties().iterator().next();
				if (xsdProperty instanceof IXsdValueProperty) {
					// check nested schema element and correct name
					JsonNode propNode = node.get(XsdHelper.getQName(
							xsdProperty.getXsdPath().lastSegment)
							.getLocalPart());
					// For {"price": 5} the field value 5 is used. A bare 5 is used as it is.
					Object value = getSimpleNode(propNode != null ? propNode
							: node);
					// A null value falls through to the general property loop below.
					if (value != null) {
						((IXsdValueProperty) xsdProperty).setValue(value);
						object.save();
						return;
					}
				}
			}
		}

		// Value properties are set and the object saved before any child object is created.
		for (IXsdProperty xsdProperty : object.getProperties()) {
			if (xsdProperty instanceof IXsdValueProperty) {
				String propertyName = XsdHelper.getQName(
						xsdProperty.getXsdPath().lastSegment).getLocalPart();
				JsonNode propNode = node.get(propertyName);
				// A missing field or a JSON null leaves the property unchanged.
				if (propNode != null && !(propNode instanceof NullNode)) {
					Object value = getSimpleNode(propNode);
					if (value != null) {
						((IXsdValueProperty) xsdProperty).setValue(value);
					}
				}
			} else if (xsdProperty instanceof IXsdObjectProperty) {
				xsdObjectProps.add((IXsdObjectProperty) xsdProperty);
			}
		}
		object.save();

		for (IXsdObjectProperty refXsdObject : xsdObjectProps) {
			String propertyName = XsdHelper.getQName(
					refXsdObject.getXsdPath().lastSegment).getLocalPart();
			JsonNode childNode = node.get(propertyName);
			if (childNode != null) {
				// An array creates one child per element and an object creates one child. Any
				// other node kind creates none, but the property is still saved.
				if (childNode instanceof ArrayNode) {
					for (int i = 0; i < childNode.size(); i++) {
						fillObject(((ArrayNode) childNode).get(i),
								refXsdObject.createObject());
					}
				} else if (childNode instanceof ObjectNode) {
					fillObject(childNode,
							refXsdObject.createObject());
				}
				refXsdObject.save();
			}

		}

	}

	/**
	 * Converts a JSON scalar to a Java value. Big integers come back as BigDecimal, and longs,
	 * tested before int, as Long. Floating and decimal numbers come back as Double, and arrays
	 * and objects as their JSON text.
	 */
	private static Object getSimpleNode(JsonNode node) throws Exception {
		if (node.isNull() || node instanceof NullNode) {
			return null;
		}
		if (node.isBoolean()) {
			return node.asBoolean();
		} else if (node.isBigInteger()) {
			return node.decimalValue();
		} else if (node.isLong()) {
			return node.asLong();
		} else if (node.isInt()) {
			return node.asInt();
		} else if (node.isDouble() || node.isFloatingPointNumber()
				|| node.isBigDecimal()) {
			return node.asDouble();
		} else if (node instanceof ArrayNode || node instanceof ObjectNode) {
			// escape special characters like newLine, "
			return node.toString();
		} else {
			return node.asText();
		}
	}
}
