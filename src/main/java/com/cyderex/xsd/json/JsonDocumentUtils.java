package com.cyderex.xsd.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.ValueNode;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaElement;
import com.cyderex.xsd.XsdBaseType;
import com.cyderex.xsd.XsdBaseTypeConverters;
import com.cyderex.xsd.documents.DocumentNode;
import com.cyderex.xsd.objects.IBinaryObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.math.BigDecimal;
import java.util.Iterator;

import org.apache.commons.lang.ObjectUtils;

/**
 * Static helpers for parsing, typed reading and writing of fields, and serializing JSON documents.
 */
public final class JsonDocumentUtils {

	/**
	 * Defines a a helper null constructor.
	 */
	private JsonDocumentUtils() {
	}

	/**
	 * Parses the specified text as a JSON document.
	 *
	 * @param text
	 *          the text to parse as a JSON document
	 * @return the JSON document
	 * @throws IllegalArgumentException
	 *           if the supplied text is not a JSON document
	 */
	public static JsonNode parse(String text) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			return mapper.readTree(text);
		} catch (Exception e) {
			// The message embeds the whole input text, so large inputs make large messages.
			throw new IllegalArgumentException("The input document is not in JSON format\n" + text, e);
		}
	}

	/**
	 * Parses the specified input stream as a JSON document.
	 *
	 * @param stream
	 *          the input stream to parse as a JSON document
	 * @return the JSON document
	 * @throws IllegalArgumentException
	 *           if the supplied input stream does not contain a JSON document
	 */
	public static Object parse(InputStream stream) {
		// Always returns a JsonNode even though the declared type is Object.
		try {
			ObjectMapper mapper = new ObjectMapper();
			return mapper.readTree(stream);
		} catch (Exception e) {
			throw new IllegalArgumentException("Unable to parse the given input stream as JSON document", e);
		}
	}

	/**
	 * Return the typed value of the specified node object.
	 *
	 * @param element
	 *          the json element containing the desired node.
	 * @param nodeName
	 *          the node's name.
	 * @param xsdBaseType
	 *          the xsd base type of the node.
	 *
	 * @return the value contained into the node, or <code>null</code> if the
	 *         specified node does not exist.
	 */
	public static <T> T getValue(ObjectNode element, String nodeName, XsdBaseType xsdBaseType) throws Exception {
		// A missing field makes element.get return null, which falls through to the last branch
		// and also yields null.
		if (element == null) {
			return null;
		}

		JsonNode jsonNode = element.get(nodeName);
		// Scalars are normalized to text and then converted to the base type. Arrays are converted
		// element by element, JSON null gives null, and objects are returned unchanged.
		if (jsonNode instanceof ValueNode && !(jsonNode instanceof NullNode)) {
			String nodeValue = getTextValue((ValueNode) jsonNode);
			// The cast is unchecked; a mismatched T only fails where the caller uses the result.
			return (T) XsdBaseTypeConverters.toJavaValue(xsdBaseType, nodeValue);
		}else if (jsonNode instanceof ArrayNode){
			return (T) JsonDocumentUtils.getValues((ArrayNode)jsonNode, xsdBaseType);
		}
		else if (jsonNode instanceof NullNode){
			return null;
		} else {
			return (T) jsonNode;
		}
	}

	/**
	 * Returns the typed values contained in the specified array.
	 *
	 * @param elements
	 *          the array of json element containing the desired node.
	 * @param xsdBaseType
	 *          the xsd base type of the node.
	 *
	 * @return the values contained into the supplied array, or <code>null</code>
	 *         if the specified node does not exist.
	 */
	public static Object[] getValues(ArrayNode elements, XsdBaseType xsdBaseType)
			throws Exception {
		if (elements == null) {
			return null;
		}

		Object[] values = new Object[elements.size()];
		for (int index = 0; index < values.length; index++) {
			// Nested objects and arrays stay JsonNode; only scalar entries are converted.
			values[index] = elements.get(index);
			if (values[index] instanceof ValueNode) {
				String textValue = getTextValue((ValueNode) values[index]);
				values[index] = XsdBaseTypeConverters.toJavaValue(xsdBaseType, textValue);
			}
		}
		return values;
	}

	/**
	 * Sets the typed value into the specified node object.
	 *
	 * @param element
	 *          the json element containing the desired node.
	 * @param nodeName
	 *          the node's name.
	 * @param xsdBaseType
	 *          the xsd base type of the node.
	 * @param nodeValue
	 *          the value to set.
	 */
	public static void setValue(JsonNode element, String nodeName, XsdBaseType xsdBaseType, Object nodeValue) throws Exception {
		// Targets that are neither objects nor arrays, including null, are ignored.
		if(element instanceof ObjectNode){
			setValue((ObjectNode) element, nodeName, xsdBaseType, nodeValue);
		}else if(element instanceof ArrayNode){
			addValue((ArrayNode) element, xsdBaseType, nodeValue);
		}
	}

	/**
	 * Sets the typed value into the specified node object.
	 *
	 * @param element
	 *          the json element containing the desired node.
	 * @param nodeName
	 *          the node's name.
	 * @param xsdBaseType
	 *          the xsd base type of the node.
	 * @param nodeValue
	 *          the value to set.
	 */
	private static void setValue(ObjectNode element, String nodeName, XsdBaseType xsdBaseType, Object nodeValue) throws Exception {

		// Binary objects are always stored as their string form, whatever the base type.
		if (nodeValue instanceof IBinaryObject) {
			element.put(nodeName, XsdBaseTypeConverters.toStringValue(xsdBaseType, nodeValue));
		} else if (xsdBaseType == XsdBaseType.ANYTYPE) {

			// For anyType, a scalar node is stored as text, so the number 3 becomes "3". Other
			// JSON nodes are stored as they are.
			if (nodeValue instanceof ValueNode) {
				String textValue = getTextValue((ValueNode) nodeValue);
				element.put(nodeName, textValue);
			}else if(nodeValue instanceof JsonNode){
				element.set(nodeName, (JsonNode)nodeValue);
			} else {
				// Other values are first tried as JSON text; when parsing fails, their string form
				// is stored instead.
				try {
					ObjectMapper mapper = new ObjectMapper();
					JsonNode jsonValue = mapper.readTree(ObjectUtils.toString(nodeValue));
					element.set(nodeName, jsonValue);
				} catch (Throwable e) {
					element.put(nodeName, ObjectUtils.toString(nodeValue));
				}
			}
		} else {
			// The value is converted through its string form, then stored by Java class, so
			// booleans and numbers stay JSON booleans and numbers. Any other result is stored as
			// the converter's string.
			Object javaValue = XsdBaseTypeConverters.toJavaValue(xsdBaseType, ObjectUtils.toString(nodeValue));

			if(javaValue instanceof Boolean)
				element.put(nodeName, (Boolean)javaValue);
			else if (javaValue instanceof BigDecimal)
				element.put(nodeName, (BigDecimal)javaValue);
			else if (javaValue instanceof Double)
				element.put(nodeName, (Double)javaValue);
			else if (javaValue instanceof Float)
				element.put(nodeName, (Float)javaValue);
			else if (javaValue instanceof Long)
				element.put(nodeName, (Long)javaValue);
			else if (javaValue instanceof Integer)
				element.put(nodeName,(Integer)javaValue);
			else if (javaValue instanceof Short)
				element.put(nodeName, (Short)javaValue);
			else if (javaValue instanceof Byte)
				element.put(nodeName,((Byte)javaValue).byteValue());
			else
				element.put(nodeName, XsdBaseTypeConverters.toStringValue(xsdBaseType, nodeValue));

		}
	}

	/**
	 * Add a typed value into the specified array object.
	 *
	 * @param array
	 *          the array containing the desired elements.
	 * @param xsdBaseType
	 *          the xsd base type of the element.
	 * @param nodeValue
	 *          the value to set.
	 */
	public static void addValue(ArrayNode array, XsdBaseType xsdBaseType, Object nodeValue) throws Exception {

		// Mirrors the ObjectNode setValue rules, appending instead of setting a field.
		if (nodeValue instanceof IBinaryObject) {
			array.add(XsdBaseTypeConverters.toStringValue(xsdBaseType, nodeValue));
		} else if (xsdBaseType == XsdBaseType.ANYTYPE) {

			if (nodeValue instanceof ValueNode) {
				String textValue = getTextValue((ValueNode) nodeValue);
				array.add(textValue);
			}else if(nodeValue instanceof JsonNode){
				array.add((JsonNode) nodeValue);
			} else{
				try {
					ObjectMapper mapper = new ObjectMapper();
					JsonNode jsonValue = mapper.readTree(ObjectUtils.toString(nodeValue));
					array.add(jsonValue);
				} catch (Throwable e) {
					array.add(ObjectUtils.toString(nodeValue));
				}
			}
		}else {

			Object javaValue = XsdBaseTypeConverters.toJavaValue(xsdBaseType, ObjectUtils.toString(nodeValue));

			if(javaValue instanceof Boolean)
				array.add((Boolean)javaValue);
			else if (javaValue instanceof BigDecimal)
				array.add((BigDecimal)javaValue);
			else if (javaValue instanceof Double)
				array.add((Double)javaValue);
			else if (javaValue instanceof Float)
				array.add((Float)javaValue);
			else if (javaValue instanceof Long)
				array.add((Long)javaValue);
			else if (javaValue instanceof Integer)
				array.add((Integer)javaValue);
			else if (javaValue instanceof Short)
				array.add(((Short)javaValue).shortValue());
			else if (javaValue instanceof Byte)
				array.add(((Byte)javaValue).byteValue());
			else
				array.add(XsdBaseTypeConverters.toStringValue(xsdBaseType, nodeValue));

		}
	}


	/**
	 * Returns the textual value of this {@link ValueNode}.
	 *
	 * @param valueNode
	 *          the {@link ValueNode} to get the textual
	 * @return the textual value of this {@link ValueNode} or <code>null</code> if
	 *         undefined or value node is <code>null</code>
	 */
	private static String getTextValue(ValueNode valueNode) {
		// Integers keep every digit and a BigDecimal keeps its plain text, so 1.10 stays "1.10";
		// other floating numbers are normalized through double.
		if (valueNode == null) {
			return null;
		} else if (valueNode.isNull() || valueNode instanceof NullNode) {
			return null;
		}else if (valueNode.isBoolean()) {
			return Boolean.toString(valueNode.asBoolean());
		} else if (valueNode.isBigInteger() || valueNode.isLong()) {
			return valueNode.bigIntegerValue().toString();
		} else if (valueNode.isInt()) {
			return Integer.toString(valueNode.asInt());
		} else if (valueNode.isBigDecimal()) {
			return valueNode.decimalValue().toPlainString();
		} else if (valueNode.isDouble() || valueNode.isFloatingPointNumber()) {
			return Double.toString(valueNode.asDouble());
		} else {
			return valueNode.asText();
		}
	}

	/**
	 * Writes the supplied JSON document as text to the supplied writer.
	 *
	 * @param document
	 *          the document to serialize
	 * @param writer
	 *          the writer to use for output
	 * @throws IOException
	 *           if an error occurs while writing the document
	 */
	public static void serialize(JsonNode document, Writer writer) throws IOException {
		// Writes compact JSON; the writer is neither flushed nor closed.
		writer.write(document.toString());
	}

	/**
	 * Returns a String containing a document in textual JSON format.
	 *
	 * @param document
	 *          the document to print
	 * @return the string containing the document
	 */
	public static String toString(JsonNode document) {
		return document.toString();
	}

	/**
	 * Returns a pretty printed containing a document in textual JSON format.
	 *
	 * @param document
	 *          the document to print
	 * @return the string containing the document
	 * @throws Exception
	 *           if an error occurs
	 */
	public static String prettyPrint(JsonNode document) throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(document);
	}

	/**
	 * Utility that checks if a node is a child of an array of element.
	 */
	public static boolean isSonOfArray(DocumentNode node) {
		// True when any ancestor container allows more than one occurrence; the node's own
		// maxOccurs is not considered.
		Iterator<XmlSchemaElement> iterator = node.getInfo().getParentContainers().iterator();
		while (iterator.hasNext()) {
			XmlSchemaElement parent = iterator.next();
			if (parent.getMaxOccurs() > 1)
				return true;
		}
		return false;
	}

}
