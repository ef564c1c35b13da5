/*
 * Rebuilds a dom4j element tree so that it follows an XML Schema, and reads and writes typed
 * values in it. fixBranch detaches the child elements, groups them by namespace and local name,
 * and then walks the complex type's content groups, handling the base type of a complex-content
 * extension first. It re-adds the children in schema order, creates empty elements up to
 * minOccurs, and recurses into each child to apply fixed and default text or to rebuild it in
 * turn; attributes are rebuilt last. The lookup methods find children through XPath predicates on
 * local-name() and namespace-uri() and append missing ones. setText, setAttribute and getValue
 * convert values through XsdBaseTypeConverters and apply the schema's fixed, default and use
 * rules. All of them share one XmlSchemaCollection to resolve types, base types and namespace
 * prefixes.
 */
package com.cyderex.xsd.xml;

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
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleContent;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleContentExtension;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaType;
import com.cyderex.xsd.Binaries;
import com.cyderex.xsd.XsdBaseType;
import com.cyderex.xsd.XsdBaseTypeConverters;
import com.cyderex.xsd.XsdHelper;
import com.cyderex.xsd.documents.DocumentNode;
import com.cyderex.xsd.objects.ByteArrayBinaryObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Branch;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.QName;

public class AbstractSchemaAwareXmlDocument {
	/**
	 * Resolves type names, extension base types and the prefix for each namespace URI; it is set
	 * once by the constructor.
	 */
	protected final XmlSchemaCollection	schemas;

	public AbstractSchemaAwareXmlDocument(XmlSchemaCollection schemas) {
		this.schemas = schemas;
	}

	protected void fixBranch(Element branch, XmlSchemaComplexType complexType) {
		if (branch == null) {
			return;
		}

		// detach all children, grouped by qualified name, so they can be re-added in schema order
		Map<Node, XmlSchemaElement> childrenElementMap = new HashMap<Node, XmlSchemaElement>();
		// Keys are the "{namespace}local" strings from getKey, the same form getKey builds from
		// schema items, so both sides match; each list keeps document order. For example
		// <a:x/><b/><a:x/> gives "{urn:a}x" with two nodes and "{}b" with one.
		Map<String, List<Node>> childrenMap = new HashMap<String, List<Node>>();
		for (Iterator<?> i = branch.selectNodes("*").iterator(); i.hasNext();) {
			// The "*" step selects only element children, so text and comment nodes stay in place
			// while every child element leaves the branch until fixGroup adds it back.
			Node node = ((Node) i.next()).detach();
			String key = getKey(node);
			List<Node> nodes = childrenMap.get(key);
			if (nodes == null) {
				nodes = new ArrayList<Node>();
				childrenMap.put(key, nodes);
			}
			nodes.add(node);
		}

		// The element map starts empty and collects every child that is re-added or created,
		// paired with its schema element, for the recursive pass at the end of fixGroup.
		fixBranch(branch, complexType, childrenMap, childrenElementMap);
		// Attributes are fixed after the children have been rebuilt, for the root as for a child.
		fixAttributes(branch, complexType);
	}

	/**
	 * Handles a complex-content extension by first processing the base type's particle on the same
	 * maps, so inherited children come before the extension's own. Only group particles are
	 * walked, and a type with neither a particle nor complex content leaves the branch without
	 * child elements.
	 */
	protected void fixBranch(Element branch, XmlSchemaComplexType complexType, Map<String, List<Node>> childrenMap, Map<Node, XmlSchemaElement> childrenElementMap) {
		XmlSchemaParticle particle = complexType.getParticle();
		if (particle == null && complexType.getContentModel() instanceof XmlSchemaComplexContent) {
			XmlSchemaComplexContent complexContent = ((XmlSchemaComplexContent) complexType.getContentModel());
			if (complexContent.getContent() instanceof XmlSchemaComplexContentExtension) {
				XmlSchemaComplexContentExtension ext = (XmlSchemaComplexContentExtension) complexContent.getContent();
				// If the base name does not resolve to a complex type, the base step is skipped
				// and only the extension's own particle is used.
				XmlSchemaType baseType = schemas.getTypeByQName(ext.getBaseTypeName());
				if (baseType instanceof XmlSchemaComplexType) {
					fixBranch(branch, (XmlSchemaComplexType) baseType, childrenMap, childrenElementMap);
				}
				particle = ext.getParticle();
			}
		}
		if (particle instanceof XmlSchemaGroupBase) {
			fixGroup(branch, (XmlSchemaGroupBase) particle, childrenMap, childrenElementMap);
		}
	}

	/**
	 * Walks the group's items in schema order, moving matching detached nodes from childrenMap
	 * onto the container and appending empty elements where too few exist. In a choice, existing
	 * nodes for any alternative are kept but no item creates elements; if none was present, the
	 * first alternative is created max(1, minOccurs) times.
	 */
	private void fixGroup(Element container, XmlSchemaGroupBase groupBase, Map<String, List<Node>> childrenMap, Map<Node, XmlSchemaElement> childrenElementMap) {
		boolean isChoice = groupBase instanceof XmlSchemaChoice;
		Set<Node> addedNodes = new HashSet<Node>();
		XmlSchemaElement choiceElement = null;
		for (Iterator<?> iterator = groupBase.getItems().getIterator(); iterator.hasNext();) {
			XmlSchemaObject xmlSchemaObject = (XmlSchemaObject) iterator.next();
			String nodeKey = getKey(xmlSchemaObject);
			List<Node> nodes = childrenMap.get(nodeKey);
			if (xmlSchemaObject instanceof XmlSchemaElement) {
				XmlSchemaElement xmlSchemaElement = (XmlSchemaElement) xmlSchemaObject;
				// The count starts at minOccurs and rises to the number present, so present nodes
				// are never dropped below the minimum.
				long nodeCount = xmlSchemaElement.getMinOccurs();
				if (nodes != null && !nodes.isEmpty()) {
					nodeCount = Math.max(nodeCount, nodes.size());

					// Only a finite maxOccurs above 1 caps the count, so a maxOccurs of 1 or
					// unbounded (Long.MAX_VALUE) sets no limit here. With minOccurs 1, maxOccurs 3
					// and five nodes present, the count is min(max(1, 5), 3) = 3, and the two
					// extra nodes stay in the map and are not re-added.
					if (xmlSchemaElement.getMaxOccurs() > 1 && xmlSchemaElement.getMaxOccurs() != Long.MAX_VALUE) {
						nodeCount = Math.min(nodeCount, xmlSchemaElement.getMaxOccurs());
					}

					// Each moved node lowers the count, so whatever remains is the shortfall
					// against minOccurs. For minOccurs 3 with one node present, the count goes
					// from 3 to 2, and two empty elements are appended below.
					for (Iterator<Node> i = nodes.iterator(); i.hasNext();) {
						Node node = i.next();
						// Removing the node from its list keeps a later item with the same name,
						// in this group or in a base type, from adding it twice.
						i.remove();
						addedNodes.add(node);
						container.add(node);
						childrenElementMap.put(node, xmlSchemaElement);
						--nodeCount;
						if (nodeCount <= 0) {
							break;
						}
					}
				}
				if (isChoice || nodeCount <= 0) {
					if (isChoice && choiceElement == null) {
						choiceElement = xmlSchemaElement;
					}
					continue;
				}

				QName qName = getDom4jQName(xmlSchemaElement);
				for (int i = 0; i < nodeCount; i++) {
					Element child = container.addElement(qName);
					childrenElementMap.put(child, xmlSchemaElement);
					addedNodes.add(child);
				}
			}
			else if (xmlSchemaObject instanceof XmlSchemaGroupBase) {
				// A nested group shares the container and both maps, so its children are placed
				// inline at this point in the order.
				fixGroup(container, (XmlSchemaGroupBase) xmlSchemaObject, childrenMap, childrenElementMap);
			}
		}

		// Fires only when no alternative of the choice had a node; choiceElement is the first
		// element item met in the choice.
		if (isChoice && addedNodes.isEmpty() && choiceElement != null) {
			QName qName = getDom4jQName(choiceElement);
			long nodeCount = Math.max(1, choiceElement.getMinOccurs());
			for (int i = 0; i < nodeCount; i++) {
				childrenElementMap.put(container.addElement(qName), choiceElement);
			}
		}

		// The element map is shared with the nested groups and base types of this branch, so this
		// pass covers every child recorded so far, not only this group's. Simple-typed children
		// get fixed or default text, and complex-typed ones are rebuilt with fresh maps of their
		// own.
		for (Map.Entry<Node, XmlSchemaElement> entry : childrenElementMap.entrySet()) {
			Element element = (Element) entry.getKey();
			XmlSchemaElement xmlSchemaElement = entry.getValue();
			XmlSchemaType type = XsdHelper.getSchemaType(xmlSchemaElement, schemas);
			if (type instanceof XmlSchemaSimpleType) {
				fixDefault(element, xmlSchemaElement);
			}
			else if (type instanceof XmlSchemaComplexType) {
				fixBranch(element, (XmlSchemaComplexType) type);
			}
		}
	}

	/**
	 * Collects every attribute value by namespace and local name, then detaches them all and lets
	 * the schema re-add only the declared ones. Collecting into a set before detaching avoids
	 * changing the element while its attribute iterator is in use.
	 */
	protected void fixAttributes(Element element, XmlSchemaComplexType complexType) {
		Map<javax.xml.namespace.QName, String> attributes = new HashMap<javax.xml.namespace.QName, String>();
		Set<Attribute> attributesToDetach = new HashSet<Attribute>();
		for (Iterator<?> iterator = element.attributeIterator(); iterator.hasNext();) {
			Attribute attribute = (Attribute) iterator.next();
			attributes.put(new javax.xml.namespace.QName(attribute.getQName().getNamespaceURI(), attribute.getQName().getName()), attribute.getValue());
			attributesToDetach.add(attribute);
		}

		for (Attribute attribute : attributesToDetach) {
			attribute.detach();
		}
		fixAttributes(element, complexType, attributes);
	}

	/**
	 * Applies the base type's attributes first for a complex-content extension, or the extension's
	 * attributes for simple content, and then the type's own declared attributes. Because
	 * everything was detached, element.attribute finds only values already re-added in this pass;
	 * otherwise the saved original value is used.
	 */
	private void fixAttributes(Element element, XmlSchemaComplexType complexType, Map<javax.xml.namespace.QName, String> attributes) {
		if (complexType.getParticle() == null) {
			if (complexType.getContentModel() instanceof XmlSchemaComplexContent) {
				XmlSchemaComplexContent complexContent = ((XmlSchemaComplexContent) complexType.getContentModel());
				if (complexContent.getContent() instanceof XmlSchemaComplexContentExtension) {
					XmlSchemaComplexContentExtension ext = (XmlSchemaComplexContentExtension) complexContent.getContent();
					XmlSchemaType baseType = schemas.getTypeByQName(ext.getBaseTypeName());
					if (baseType instanceof XmlSchemaComplexType) {
						fixAttributes(element, (XmlSchemaComplexType) baseType, attributes);
					}
				}
			}
			else if (complexType.getContentModel() instanceof XmlSchemaSimpleContent) {
				XmlSchemaSimpleContent simpleContent = ((XmlSchemaSimpleContent) complexType.getContentModel());
				if (simpleContent.getContent() instanceof XmlSchemaSimpleContentExtension) {
					XmlSchemaSimpleContentExtension ext = (XmlSchemaSimpleContentExtension) simpleContent.getContent();
					// Each declared extension attribute goes through setAttribute, which applies
					// the use, fixed and default rules to the saved value.
					for (Iterator<?> it = ext.getAttributes().getIterator(); it.hasNext();) {
						XmlSchemaAttribute attr = (XmlSchemaAttribute) it.next();
						XmlSchemaSimpleType simpleType = (XmlSchemaSimpleType) XsdHelper
								.getSchemaType(attr, schemas);
						javax.xml.namespace.QName qName = XsdHelper.getQName(attr);
						QName dom4jQName = toDom4jQName(qName);
						Attribute attribute = element.attribute(dom4jQName);
						String value = attribute != null ? attribute.getValue() : attributes.get(qName);
						setAttribute(element, attr, simpleType, value);
					}
				}
			}
		}
		for (Iterator<?> iterator = complexType.getAttributes().getIterator(); iterator.hasNext();) {
			XmlSchemaAttribute xmlSchemaAttribute = (XmlSchemaAttribute) iterator.next();
			XmlSchemaSimpleType simpleType = (XmlSchemaSimpleType) XsdHelper.getSchemaType(xmlSchemaAttribute, schemas);

			javax.xml.namespace.QName qName = XsdHelper.getQName(xmlSchemaAttribute);
			QName dom4jQName = toDom4jQName(qName);
			Attribute attribute = element.attribute(dom4jQName);
			String value = attribute != null ? attribute.getValue() : attributes.get(qName);
			setAttribute(element, xmlSchemaAttribute, simpleType, value);
		}
	}

	/**
	 * A non-blank fixed value always replaces the text, while a default value only fills text that
	 * is blank.
	 */
	protected void fixDefault(Element element, XmlSchemaElement xmlSchemaElement) {
		String value = XsdHelper.getFixedValue(xmlSchemaElement);
		if (!StringUtils.isBlank(value)) {
			element.setText(value);
		}
		else if (StringUtils.isBlank(element.getText())) {
			value = XsdHelper.getDefaultValue(xmlSchemaElement);
			if (!StringUtils.isBlank(value)) {
				element.setText(value);
			}
		}
	}

	/**
	 * A blank namespace gives an unprefixed, namespace-free name. Otherwise the prefix comes from
	 * the namespace context of the schema registered for that URI.
	 */
	protected QName toDom4jQName(javax.xml.namespace.QName qName) {
		String nsUri = qName.getNamespaceURI();
		if (StringUtils.isBlank(nsUri)) {
			return QName.get(qName.getLocalPart());
		}

		XmlSchema schema = this.schemas.schemaForNamespace(nsUri);
		String prefix = schema.getNamespaceContext().getPrefix(nsUri);
		return QName.get(qName.getLocalPart(), prefix, nsUri);
	}

	/**
	 * Schema objects without a QName fall back to their plain name with no namespace.
	 */
	protected QName getDom4jQName(XmlSchemaObject xmlSchemaObject) {
		javax.xml.namespace.QName qName = XsdHelper.getQName(xmlSchemaObject);
		if (qName == null) {
			return QName.get(XsdHelper.getName(xmlSchemaObject));
		}

		return toDom4jQName(qName);
	}

	protected Element locateElement(Branch branch, XmlSchemaElement xmlSchemaElement) {
		return locateElement(branch, xmlSchemaElement, 0);
	}

	/**
	 * Index 0 returns the first matching child. A higher index returns that position only if it
	 * already exists; otherwise one new element is appended, so asking for index 3 with two
	 * matches appends a single element at position 2. On a Document, getElement returns the root
	 * element whatever the name.
	 */
	protected Element locateElement(Branch branch, XmlSchemaElement xmlSchemaElement, int index) {
		QName qName = getDom4jQName(xmlSchemaElement);
		Element element = null;
		if (index > 0) {
			List<Element> elements = getElements(branch, qName);
			if (elements.size() > index) {
				return elements.get(index);
			}
		}
		else {
			element = getElement(branch, qName);
		}
		if (element == null) {
			return branch.addElement(qName);
		}
		return element;
	}

	/**
	 * Walks the node's chain of parent container elements, skipping the first one and starting
	 * from branch. Containers with many cardinality are located at the given index and the rest at
	 * their first occurrence, and missing ones are created along the way.
	 */
	protected Element locateElementRecursively(Branch branch, XmlSchemaObject xmlSchemaObject, DocumentNode node, int index) {
		Element parent = (Element) branch;
		boolean rootPassed = false;
		for (XmlSchemaElement schemaElement : node.getInfo().getParentContainers()) {
			if (rootPassed) {
				if (XsdHelper.isCardMany(schemaElement)) {
					parent = locateElement(parent, schemaElement, index);
				}
				else {
					parent = locateElement(parent, schemaElement);
				}
			}
			else {
				rootPassed = true;
			}
		}
		return parent;
	}

	/**
	 * Returns whether text was written. Null, the empty string, or a missing type skip conversion
	 * and use the plain string form, which is "" for null. A conversion failure becomes an
	 * IllegalArgumentException naming the value and type.
	 */
	protected boolean setText(Element element, Object value, XmlSchemaElement xmlSchemaElement, XmlSchemaSimpleType type) {
		String strValue = null;
		if (value != null && !"".equals(value) && type != null) {
			XsdBaseType baseType = XsdBaseType.get(type, schemas);
			try {
				strValue = XsdBaseTypeConverters.toStringValue(baseType, value);
			}
			catch (Exception e) {
				throw new IllegalArgumentException("Incompatible value '" + value + "' for type '" + type.getName() + "'");
			}
		}
		else {
			strValue = ObjectUtils.toString(value);
		}
		if (xmlSchemaElement != null) {
			// A non-empty fixed value always wins over the given one.
			strValue = StringUtils.defaultIfEmpty(xmlSchemaElement.getFixedValue(), strValue);
			if (StringUtils.isBlank(strValue)) {
				// A blank value leaves an optional element untouched and returns false. A required
				// element takes its default instead, so with minOccurs 1, value "" and default "5"
				// the text becomes "5". With no default it also returns false.
				if (xmlSchemaElement.getMinOccurs() == 0) {
					return false;
				}
				String defaultValue = XsdHelper.getDefaultValue(xmlSchemaElement);
				if (StringUtils.isBlank(defaultValue)) {
					return false;
				}
				strValue = defaultValue;
			}
		}
		element.setText(StringUtils.defaultString(strValue));
		return true;
	}

	/**
	 * Converts the value through the attribute's base type, then removes, skips or writes the
	 * attribute according to its use and its fixed and default values.
	 */
	protected void setAttribute(Element element, XmlSchemaAttribute xmlSchemaAttribute, XmlSchemaSimpleType type, Object value) {
		String strValue = null;
		if (value != null && type != null) {
			XsdBaseType baseType = XsdBaseType.get(type, schemas);
			try {
				strValue = XsdBaseTypeConverters.toStringValue(baseType, value);
			}
			catch (Exception e) {
				throw new IllegalArgumentException("Incompatible value '" + value + "' for type '" + type.getName() + "'");
			}
		}
		QName qName = getDom4jQName(xmlSchemaAttribute);
		// A blank value removes a non-required attribute that has no fixed or default value. Any
		// other falls through to the fixed and default handling.
		if (StringUtils.isBlank(strValue)) {
			Attribute attribute = element.attribute(qName);
			// Required attributes, and those with a fixed or default value, fall through, so a
			// blank value still writes an attribute: the default or fixed value if there is one,
			// otherwise the empty string.
			if (!"required".equals(xmlSchemaAttribute.getUse().getValue())
					&& StringUtils.isEmpty(StringUtils.defaultIfEmpty(xmlSchemaAttribute.getFixedValue(), xmlSchemaAttribute.getDefaultValue()))) {
				if (attribute != null) {
					attribute.detach();
				}
				return;
			}
		}
		else if ("prohibited".equals(xmlSchemaAttribute.getUse().getValue())) {
			// A non-blank value for a prohibited attribute is never written, and any existing one
			// is removed.
			Attribute attribute = element.attribute(qName);
			if (attribute != null) {
				attribute.detach();
			}
			return;
		}
		// The fixed value overrides the given one, and the default fills in for a missing one.
		strValue = StringUtils.defaultIfEmpty(xmlSchemaAttribute.getFixedValue(), strValue);
		strValue = StringUtils.defaultString(StringUtils.defaultIfEmpty(strValue, xmlSchemaAttribute.getDefaultValue()));
		// With fixed "a" and given "b" the attribute becomes "a"; with no fixed value, a blank
		// value and default "x" it becomes "x".
		element.addAttribute(qName, strValue);
	}

	/**
	 * Returns null for a missing element, and the element itself for complex or unresolved types.
	 * Simple types are converted from the element text.
	 */
	protected Object getValue(Element element, XmlSchemaElement xmlSchemaElement) throws Exception {
		if (element == null) {
			return null;
		}
		XmlSchemaType type = XsdHelper.getSchemaType(xmlSchemaElement, this.schemas);

		if (type instanceof XmlSchemaSimpleType) {
			XsdBaseType baseType = XsdBaseType.get((XmlSchemaSimpleType) type, schemas);
			// Binary types are decoded into a byte-array object named after the element's local
			// name.
			if (XsdBaseType.BASE64BINARY.equals(baseType) || XsdBaseType.HEXBINARY.equals(baseType)) {
				return new ByteArrayBinaryObject(element.getName(), Binaries.getBytes(element.getText(), baseType));
			}
			else {
				return XsdBaseTypeConverters.toJavaValue(baseType, element.getText());
			}
		}
		else {
			return element;
		}
	}

	/**
	 * The type is cast to a simple type, and a missing attribute yields null.
	 */
	protected Object getValue(Element element, XmlSchemaAttribute xmlSchemaAttribute) throws Exception {
		XmlSchemaType type = XsdHelper.getSchemaType(xmlSchemaAttribute, this.schemas);
		XsdBaseType baseType = XsdBaseType.get((XmlSchemaSimpleType) type, schemas);
		javax.xml.namespace.QName qName = XsdHelper.getQName(xmlSchemaAttribute);
		Attribute attribute = element.attribute(toDom4jQName(qName));
		// The second lookup uses the local name alone and matches an attribute written without a
		// namespace.
		if (attribute == null) {
			attribute = element.attribute(qName.getLocalPart());
		}
		if (attribute != null) {
			return XsdBaseTypeConverters.toJavaValue(baseType, attribute.getValue());
		}
		return null;

	}

	/**
	 * Matching on local-name() and namespace-uri() makes the match independent of the prefix used
	 * in the document. A blank namespace matches the local name in any namespace, and a Document
	 * always yields its root element.
	 */
	protected Element getElement(Branch branch, QName qName) {
		if (branch instanceof Document) {
			return ((Document) branch).getRootElement();
		}
		if (StringUtils.isBlank(qName.getNamespaceURI())) {
			return (Element) branch.selectSingleNode("*[local-name()='" + qName.getName() + "']");
		}
		else {
			return (Element) branch.selectSingleNode("*[local-name()='" + qName.getName() + "' and namespace-uri() = '" + qName.getNamespaceURI() + "']");
		}
	}

	/**
	 * Same matching as getElement but returns every match in document order; a Document gives a
	 * one-item list holding its root.
	 */
	protected List<Element> getElements(Branch branch, QName qName) {
		List<Element> result = new ArrayList<Element>();
		if (branch instanceof Document) {
			result.add(((Document) branch).getRootElement());
			return result;
		}

		if (StringUtils.isBlank(qName.getNamespaceURI())) {
			for (Iterator<?> iterator = branch.selectNodes("*[local-name()='" + qName.getName() + "']").iterator(); iterator.hasNext();) {
				result.add((Element) iterator.next());
			}
		}
		else {
			for (Iterator<?> iterator = branch.selectNodes("*[local-name()='" + qName.getName() + "' and namespace-uri()='" + qName.getNamespaceURI() + "']").iterator(); iterator
					.hasNext();) {
				result.add((Element) iterator.next());
			}
		}
		return result;
	}

	/**
	 * Always starts from the document root, not from branch. For each parent container with many
	 * cardinality, it selects the root's children with that container's name and collects their
	 * children named qName; single-cardinality containers add nothing, and a branch that is
	 * neither Document nor Element gives an empty list.
	 */
	protected List<Element> getElementsRecursively(Branch branch, QName qName, DocumentNode node) {
		List<Element> result = new ArrayList<Element>();
		if (branch instanceof Document) {
			result.add(((Document) branch).getRootElement());
			return result;
		}
		else if (branch instanceof Element) {
			Element root = ((Element) branch).getDocument().getRootElement();
			for (XmlSchemaElement elem : node.getInfo().getParentContainers()) {
				if (XsdHelper.isCardMany(elem)) {
					List<Node> multipleElements = null;
					// Whether the container step checks its namespace depends on qName's
					// namespace, not on the container's own.
					if (StringUtils.isBlank(qName.getNamespaceURI())) {
						multipleElements = root.selectNodes("*[local-name()='" + XsdHelper.getQName(elem).getLocalPart() + "']");
					}
					else {
						multipleElements = root.selectNodes("*[local-name()='" + XsdHelper.getQName(elem).getLocalPart() + "' and namespace-uri()='"
								+ XsdHelper.getQName(elem).getNamespaceURI() + "']");
					}

					for (Node currentNode : multipleElements) {
						if (StringUtils.isBlank(qName.getNamespaceURI())) {
							for (Iterator<?> iterator = currentNode.selectNodes("*[local-name()='" + qName.getName()
									+ "']").iterator(); iterator.hasNext();) {
								result.add((Element) iterator.next());
							}
						}
						else {
							for (Iterator<?> iterator = currentNode.selectNodes("*[local-name()='" + qName.getName()
									+ "' and namespace-uri()='" + qName.getNamespaceURI() + "']").iterator(); iterator
											.hasNext();) {
								result.add((Element) iterator.next());
							}
						}
					}
				}
			}
			return result;
		}
		return result;
	}

	/**
	 * Returns null for a null parent. Without a QName the plain name is matched; a qualified form
	 * also requires the namespace, and any other form matches the local name only.
	 */
	protected Element getElement(Element parent, XmlSchemaElement xmlSchemaElement) {
		if (parent == null) {
			return null;
		}
		javax.xml.namespace.QName qName = XsdHelper.getQName(xmlSchemaElement);
		if (qName == null) {
			return (Element) parent.selectSingleNode("*[local-name()='" + XsdHelper.getName(xmlSchemaElement) + "']");
		}
		if ("qualified".equals(xmlSchemaElement.getForm().getValue())) {
			return (Element) parent.selectSingleNode("*[local-name()='" + qName.getLocalPart() + "' and namespace-uri()='" + qName.getNamespaceURI() + "']");
		}
		else {
			return (Element) parent.selectSingleNode("*[local-name()='" + qName.getLocalPart() + "']");
		}
	}

	/**
	 * A null parent gives an empty list; the form decides whether the namespace is checked, as in
	 * getElement.
	 */
	protected List<Element> getElements(Element parent, XmlSchemaElement xmlSchemaElement) {
		if (parent == null) {
			return new ArrayList<Element>();
		}
		javax.xml.namespace.QName qName = XsdHelper.getQName(xmlSchemaElement);
		if ("qualified".equals(xmlSchemaElement.getForm().getValue())) {
			return parent.selectNodes("*[local-name()='" + qName.getLocalPart() + "' and namespace-uri()='" + qName.getNamespaceURI() + "']");
		}
		else {
			return parent.selectNodes("*[local-name()='" + qName.getLocalPart() + "']");
		}
	}

	/**
	 * Builds a child path from parentQNames and returns the elements at its end. For names [a, b]
	 * with qualified form, the path is a/b with a namespace check at each step. The form of
	 * xmlSchemaElement decides namespace checking for every step, and an empty list or null parent
	 * gives no elements.
	 */
	@SuppressWarnings("unchecked")
	protected List<Element> getElements(Element parent, XmlSchemaElement xmlSchemaElement, List<QName> parentQNames) {
		if (parent == null) {
			return new ArrayList<Element>();
		}
		if (parentQNames.isEmpty()) {
			return new ArrayList<Element>();
		}

		StringBuilder xpath = new StringBuilder("*[local-name()='" + parentQNames.get(0).getName());
		if ("qualified".equals(xmlSchemaElement.getForm().getValue())) {
			xpath.append("' and namespace-uri()='" + parentQNames.get(0).getNamespaceURI() + "']");

			for (int i = 1; i < parentQNames.size(); i++) {
				xpath.append("/*[local-name()='" + parentQNames.get(i).getName() + "' and namespace-uri()='" + parentQNames.get(i).getNamespaceURI() + "']");
			}
			return parent.selectNodes(xpath.toString());
		}
		else {
			xpath.append("']");

			for (int i = 1; i < parentQNames.size(); i++) {
				xpath.append("/*[local-name()='" + parentQNames.get(i).getName() + "']");
			}
			return parent.selectNodes(xpath.toString());
		}
	}

	/**
	 * Produces the same "{namespace}local" key for schema objects and dom4j elements, so fixGroup
	 * can find detached children by schema item. A schema object without a QName gets "{}" plus
	 * its name.
	 */
	private String getKey(Object obj) {
		if (obj instanceof XmlSchemaObject) {
			javax.xml.namespace.QName qName = XsdHelper.getQName((XmlSchemaObject) obj);
			if (qName != null) {
				return "{" + qName.getNamespaceURI() + "}" + qName.getLocalPart();
			}
			else {
				return "{}" + XsdHelper.getName((XmlSchemaObject) obj);
			}
		}
		else if (obj instanceof Element) {
			QName qName = ((Element) obj).getQName();
			return "{" + qName.getNamespaceURI() + "}" + qName.getName();
		}
		else {
			// Any other object, such as a nested group, gets a number string. Element keys always
			// start with "{", so it never matches a child list.
			return Integer.toString(ObjectUtils.hashCode(obj));
		}
	}
}
