package com.cyderex.xsd.json.digesters;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchema;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaComplexType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaElement;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaType;
import com.cyderex.xsd.XsdHelper;
import com.cyderex.xsd.XsdPath;
import com.cyderex.xsd.XsdValidationException;
import com.cyderex.xsd.json.AbstractSchemaAwareJsonDocument;
import com.cyderex.xsd.objects.IXsdObject;
import com.cyderex.xsd.objects.IXsdObjectProperty;
import com.cyderex.xsd.objects.IXsdProperty;
import com.cyderex.xsd.objects.IXsdValueProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.commons.lang.StringUtils;

/**
 * A digester capable of creating a JSON document from a hierarchy of
 * {@link IXsdObject}s.
 *
 */
public class XsdObjectDigester extends AbstractSchemaAwareJsonDocument {

	/** The Constant FLOAT_ATTRIBUTE_TYPES. */
	private static final Set<String> FLOAT_ATTRIBUTE_TYPES = new HashSet<String>();

	/** The Constant INTEGER_ATTRIBUTE_TYPES. */
	private static final Set<String> INTEGER_ATTRIBUTE_TYPES = new HashSet<String>();

	/* Initializing the float and integer attribute types. */
	static {
		FLOAT_ATTRIBUTE_TYPES.add("float");
		INTEGER_ATTRIBUTE_TYPES.add("integer");
		INTEGER_ATTRIBUTE_TYPES.add("timestamp");
		INTEGER_ATTRIBUTE_TYPES.add("decimal");
	}

	/** The IXsdObject to digest which will be the Root of the JsonDocument. */
	private final IXsdObject rootObject;

	/** Whether the validate the XML. */
	private final boolean validate;

	/** The root element of the InsdObject. */
	private  XmlSchemaElement rootXmlSchemaElement;


	/**
	 * Instantiates a new XsdObjectDigester.
	 *
	 * @param rootObject
	 *            The {@link IXsdObject} root object.
	 * @param validate
	 *            Whether validate the resulting Json document.
	 */
	public XsdObjectDigester(IXsdObject rootObject, boolean validate) {
		super(rootObject.getXmlSchemaCollection());
		this.rootObject = rootObject;
		this.validate = validate;
	}

	/**
	 * Sets the root element.
	 *
	 * @param qName
	 *            The qname name of the root element.
	 * @throws XsdValidationException
	 */
	public void setRootElement(QName qName) throws XsdValidationException {
		// A null name clears the root element. A name not found in the collection also leaves it
		// null, without error.
		if (qName != null) {
			XmlSchemaCollection schemas = rootObject.getXmlSchemaCollection();
			this.rootXmlSchemaElement = schemas.getElementByQName(qName);
			if (rootXmlSchemaElement != null) {
				XmlSchemaType type = XsdHelper.getSchemaType(
						rootXmlSchemaElement, schemas);
				// The comparison is by reference: the element's resolved type must be the very
				// object that rootObject is bound to.
				if (type != rootObject.getXmlSchemaObject()) {
					throw new XsdValidationException("The element '"
							+ qName
							+ "' is not of type '"
							+ XsdHelper.getName(rootObject.getXmlSchemaObject())
							+ "'");
				}
			}
		} else {
			this.rootXmlSchemaElement = null;
		}
	}


	/*
	 * Digest the Json document of the given {@link IXsdObject} rootObject.
	 */
	public JsonNode digest() throws Exception {
		ObjectNode rootJsonObj = JsonNodeFactory.instance.objectNode();
		if (rootObject == null) {
			return rootJsonObj;
		}
		// fixNode runs only once the whole tree is built, and only when the root resolves to a
		// complex type.
		appendChildren(rootJsonObj, rootObject);
		XmlSchemaComplexType complexType = XsdHelper.getComplextType(
				rootObject.getXmlSchemaObject(), schemas);
		if (complexType != null) {
			fixNode(rootJsonObj, complexType);
		}
		return rootJsonObj;
	}


	/**
	 * Append the Xsd children to the json root parent node.
	 *
	 * @param parentRoot
	 *            The json root parent node.
	 * @param xObject
	 *            The given IXsdObject.
	 * @throws Exception
	 *             Any exception thrown when the validate is true and blocks the
	 *             digesting process.
	 */
	private void appendChildren(ObjectNode parentRoot, IXsdObject xObject)
			throws Exception {
		XmlSchema schema = xObject.getXmlSchema();
		// Properties are visited in schema order, so JSON fields are added in that order.
		List<IXsdProperty> properties = computeProperties(
				xObject.getProperties(), xObject.getXmlSchemaObject());
		for (IXsdProperty xsdProperty : properties) {

			XsdPath path = xsdProperty.getXsdPath();
			XmlSchemaObject lastSegment = path.lastSegment;
			JsonNode parent = parentRoot;
			// Each parent segment is looked up from parentRoot, and only the last result is kept
			// as the parent.
			if (!path.parentSegments.isEmpty()) {
				for (XmlSchemaElement elem : path.parentSegments) {
					parent = locateNode(parentRoot, elem);
				}
			}
			XmlSchemaType type = XsdHelper.getSchemaType(lastSegment,
					rootObject.getXmlSchemaCollection());
			boolean simpleType = type instanceof XmlSchemaSimpleType;

			if (xsdProperty instanceof IXsdValueProperty) {
				Object value = null;
				// A value that cannot be read aborts the digest when validating. Otherwise the
				// property is skipped.
				try {
					value = ((IXsdValueProperty) xsdProperty).getValue();
				} catch (Exception e) {
					if (validate) {
						throw new XsdValidationException(
								"Unable to convert the attribute Java value to XML",
								e);
					}
				}
				if (value != null) {
					// The cast requires a value property's last segment to resolve to a simple
					// type.
					setSimpleNode(parent, XsdHelper.getQName(lastSegment)
							.getLocalPart(), (XmlSchemaSimpleType) type, value);
					// FIXME handle multiple simple object collection
				}

			} else if (xsdProperty instanceof IXsdObjectProperty) {
				IXsdObjectProperty refObject = (IXsdObjectProperty) xsdProperty;
				if (refObject.isCollection()) {
					// An empty collection adds no field at all, not an empty array.
					if (!refObject.getTargetXsdObjects().isEmpty()) {
						ArrayNode array = JsonNodeFactory.instance
								.arrayNode();
						// Targets of complex type become one JSON object each. For a simple type,
						// every value property of every target is added to the array as a plain
						// value.
						if (!simpleType) {
							for (IXsdObject xObj : refObject.getTargetXsdObjects()) {
								ObjectNode child = JsonNodeFactory.instance
										.objectNode();
								appendChildren(child, xObj);
								array.add(child);
							}
						} else {
							for (IXsdObject xObj : refObject.getTargetXsdObjects()) {
								List<IXsdProperty> childrenProperties = computeProperties(
										xObj.getProperties(),
										xObj.getXmlSchemaObject());
								for (IXsdProperty prop : childrenProperties) {
									if (prop instanceof IXsdValueProperty) {
										setSimpleNode(
												array,
												XsdHelper.getQName(
														lastSegment)
														.getLocalPart(),
												(XmlSchemaSimpleType) type,
												((IXsdValueProperty) prop).getValue());
										// FIXME: Verify if we have to handle
										// multiple reference to
										// simple type
									}
								}
							}
						}
						((ObjectNode) parent).set(
								XsdHelper.getQName(
										refObject.getXsdPath().lastSegment)
										.getLocalPart(), array);
					}
				} else {
					IXsdObject xObj = refObject.getTargetXsdObject();
					if (xObj != null) {
						// When the path has parent segments, the intermediate objects are found or
						// created from parentRoot. Otherwise the located parent is used, and it
						// must be an ObjectNode.
						XsdPath branchXsdPath = path.getParentPath();
						ObjectNode child = branchXsdPath != null
								&& !branchXsdPath.isEmpty() ? addObject(
								parentRoot, branchXsdPath, schema) : (ObjectNode) parent;
						// A complex target gets its own object named after the last segment. A
						// simple target writes its fields into child directly.
						appendChildren(simpleType ? child : addObject(child,
								(XmlSchemaElement) lastSegment, schema), xObj);
					}
				}
			}
		}
	}

	/**
	 * Adds the Json object to the xsd object.
	 *
	 * @param parent
	 *            The json parent node.
	 * @param xsdPath
	 *            The XsdPath to search the exact containing json node.
	 * @param xmlSchema The schema to search the exact containing json node.
	 * @return The created json object.
	 */
	private ObjectNode addObject(ObjectNode parent, XsdPath xsdPath,
			XmlSchema xmlSchema) {
		// One object per parent segment plus one for an element last segment. For example, a/b/c
		// gives parent.a.b.c and returns c. An object of the same name already on a parent is
		// reused.
		for (XmlSchemaElement xmlSchemaElement : xsdPath.parentSegments) {
			parent = addObject(parent, xmlSchemaElement, xmlSchema);
		}

		if (xsdPath.lastSegment instanceof XmlSchemaElement) {
			parent = addObject(parent, (XmlSchemaElement) xsdPath.lastSegment,
					xmlSchema);
		}

		return parent;
	}

	/**
	 * Add element node to the parent.
	 *
	 * @param parent
	 *            The parent node.
	 * @param xmlSchemaElement
	 *            The elemento xml schema to create.
	 * @param xmlSchema The Xml schema document.
	 * @return The created node, or the object already under its name.
	 */
	private ObjectNode addObject(ObjectNode parent,
			XmlSchemaElement xmlSchemaElement, XmlSchema xmlSchema) {
		ObjectNode child =  JsonNodeFactory.instance.objectNode();
		// The key is taken from the ref name, then the element's QName, then its plain name.
		QName qName = xmlSchemaElement.getRefName();
		if (qName == null) {
			qName = xmlSchemaElement.getQName();
		}
		JsonNode existing = parent.get(qName == null ? xmlSchemaElement.getName() : getDom4jQName(qName).getName());
		if (existing instanceof ObjectNode) {
			return (ObjectNode) existing;
		}
		if (qName == null) {
			parent.set(xmlSchemaElement.getName(), child);
			return child;
		}
		if (parent instanceof ObjectNode) {
			// getName on the dom4j QName gives the local part, so the key carries no prefix.
			parent.set(getDom4jQName(qName).getName(), child);
			return child;

		}

		return null;
	}

	/**
	 * Builds a DOM4J QName given a JAXP QName.
	 * 
	 * @param qName
	 *            the JAXP QName
	 * @return the DOM4J QName
	 */
	private org.dom4j.QName getDom4jQName(QName qName) {
		// A blank namespace gives an unqualified name. Otherwise the prefix comes from the
		// namespace context of that namespace's schema, or is "ns" when that is empty.
		String nsUri = qName.getNamespaceURI();
		if (StringUtils.isBlank(nsUri)) {
			return org.dom4j.QName.get(qName.getLocalPart());
		}

		XmlSchema schema = rootObject.getXmlSchemaCollection()
				.schemaForNamespace(nsUri);

		String prefix = StringUtils.defaultIfEmpty(schema
				.getNamespaceContext().getPrefix(nsUri), "ns");

		return org.dom4j.QName.get(qName.getLocalPart(), prefix, nsUri);
	}

	/**
	 * Computes property ordering to match the schema given order.
	 * 
	 * @param properties
	 *            The list of IXsdProperty to handle.
	 * @param xmlSchemaObject
	 *            The parent element.
	 * @return The elements correctly ordered as described in the schema.
	 */
	private List<IXsdProperty> computeProperties(
			List<IXsdProperty> properties, XmlSchemaObject xmlSchemaObject) {
		// Reorders properties to follow the schema's child element order; properties with no
		// matching child follow in their given order. Given [c, x, a] and schema children a, b, c,
		// the result is [a, c, x].
		XmlSchemaComplexType complexType = null;
		if (xmlSchemaObject instanceof XmlSchemaComplexType) {
			complexType = (XmlSchemaComplexType) xmlSchemaObject;
		} else if (xmlSchemaObject instanceof XmlSchemaElement) {
			XmlSchemaType type = XsdHelper.getSchemaType(
					xmlSchemaObject,
					rootObject.getXmlSchemaCollection());
			if (type instanceof XmlSchemaComplexType) {
				complexType = (XmlSchemaComplexType) type;
			} else {
				// An element of simple type has no children to order by.
				return properties;
			}
		}
		if (complexType != null) {
			List<XmlSchemaElement> children = XsdHelper
					.getXmlSchemaElements(complexType,
							rootObject.getXmlSchemaCollection());
			// With no child elements the original order is kept.
			if (!children.isEmpty()) {
				List<IXsdProperty> result = new ArrayList<IXsdProperty>();
				Map<String, IXsdProperty> propertiesByMappingName = new HashMap<String, IXsdProperty>();
				for (IXsdProperty xsdProperty : properties) {
					String name = xsdProperty.getMappingName();
					// A mapping name such as "address/street" is keyed as "address". The indexOf
					// test keeps a name that starts with '/' whole.
					if (name.indexOf('/') > 0) {
						name = StringUtils.substringBefore(name, "/");
					}
					// When two properties share a key, only the last is placed by schema order,
					// and the earlier one is appended at the end.
					propertiesByMappingName.put(name, xsdProperty);
				}
				for (XmlSchemaElement obj : children) {
					IXsdProperty xsdProperty = propertiesByMappingName.get(obj
							.getName());
					if (xsdProperty != null) {
						result.add(xsdProperty);
					}
				}
				for (IXsdProperty xsdProperty : properties) {
					if (!result.contains(xsdProperty)) {
						result.add(xsdProperty);
					}
				}
				return result;
			}
		}
		return properties;
	}
}
