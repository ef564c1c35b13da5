/*
 * Builds a dom4j document from an IXsdObject graph, the reverse of reading XML into objects.
 * setRootElement optionally picks a global schema element, whose type must be the root object's
 * own schema object, to name the document root. Otherwise digest names the root after the schema
 * object, or "ROOT". appendChildren walks the properties in schema child order, builds each
 * property's element path, writes values as attributes or text, and recurses into referenced
 * objects. Qualified names declare their namespaces on the document root, generating ns, ns1, ns2
 * and so on when a prefix is blank or already taken.
 */
package com.cyderex.xsd.xml.digesters;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchema;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaAttribute;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaComplexType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaElement;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaType;
import com.cyderex.xsd.XsdHelper;
import com.cyderex.xsd.XsdPath;
import com.cyderex.xsd.XsdValidationException;
import com.cyderex.xsd.objects.IXsdObject;
import com.cyderex.xsd.objects.IXsdObjectProperty;
import com.cyderex.xsd.objects.IXsdProperty;
import com.cyderex.xsd.objects.IXsdValueProperty;
import com.cyderex.xsd.xml.AbstractSchemaAwareXmlDocument;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Branch;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class XsdObjectDigester extends AbstractSchemaAwareXmlDocument {
	
	private final IXsdObject rootObject;
	private final boolean validate;
	/**
	 * Null means no root element was chosen, so digest falls back to naming the root after the
	 * schema object.
	 */
	private XmlSchemaElement rootXmlSchemaElement;
		
	public XsdObjectDigester(IXsdObject rootObject, boolean validate) {
		super(rootObject.getXmlSchemaCollection());
		this.rootObject = rootObject;	
		this.validate = validate;
	}
	
	public void setRootElement(QName qName) throws XsdValidationException {
		if(qName != null) {
			XmlSchemaCollection schemas = rootObject.getXmlSchemaCollection();
			// An unknown QName leaves this null without error, which gives the same result as
			// passing null.
			rootXmlSchemaElement = schemas.getElementByQName(qName);
			if(rootXmlSchemaElement != null) {
				XmlSchemaType type = XsdHelper.getSchemaType(rootXmlSchemaElement, schemas);
				// The comparison is by reference, so the element's resolved type must be the very
				// schema object the root object was built from.
				if(type != rootObject.getXmlSchemaObject()) {
					throw new XsdValidationException("The element '" + qName + "' is not of type '" + XsdHelper.getName(rootObject.getXmlSchemaObject()) + "'");
				}
			}			
		} else {
			rootXmlSchemaElement = null;
		}
	}
	
	public Document digest() throws Exception {
		Document doc = DocumentFactory.getInstance().createDocument();
		if(rootObject == null) {
			return doc;
		}
		XmlSchemaObject xmlSchemaObject = rootObject.getXmlSchemaObject();
		Element rootElement = null;
		if(rootXmlSchemaElement != null) {
			rootElement = addBranch(doc, rootXmlSchemaElement, rootObject.getXmlSchema());
		} else {			
			rootElement = doc.addElement(StringUtils.defaultIfEmpty(XsdHelper.getName(xmlSchemaObject), "ROOT"));
		}
		appendChildren(rootElement, rootObject);
		
		// fixBranch runs only when the root's schema object resolves to a complex type, and only
		// after the whole tree has been appended.
		XmlSchemaComplexType complexType = XsdHelper.getComplextType(rootObject.getXmlSchemaObject(), schemas);
		if (complexType != null) {
			fixBranch(rootElement, complexType);
		}
		return doc;		
	}
	
	private void appendChildren(Element parent, IXsdObject xObject) throws Exception {
		XmlSchema schema = xObject.getXmlSchema();
		// Properties are reordered to follow the complex type's child elements before anything is
		// written.
		List<IXsdProperty> properties = computeProperties(xObject.getProperties(), xObject.getXmlSchemaObject());
		for(IXsdProperty xsdProperty : properties) {
			XsdPath xsdPath = xsdProperty.getXsdPath();
			XmlSchemaObject lastSegment = xsdPath.lastSegment;
			XmlSchemaType type = XsdHelper.getSchemaType(lastSegment, rootObject.getXmlSchemaCollection());
			// When the last segment has a simple type, a referenced object is appended straight
			// into the branch, with no element of its own for that segment.
			boolean simpleType = type instanceof XmlSchemaSimpleType;			
			if(xsdProperty instanceof IXsdValueProperty) {
				Object value = null;
				// If conversion fails and validation is off, value stays null and the element is
				// still built, so setAttribute and setText receive null.
				try {
					value = ((IXsdValueProperty)xsdProperty).getValue();
				} catch (Exception e) {
					if(validate) {
						throw new XsdValidationException("Unable to convert the attribute Java value to XML", e);
					}
				}
				// For an attribute path, the returned element is the deepest parent segment, which
				// then carries the attribute.
				Element element = addBranch(parent, xsdPath, schema);
				if(element != null) {	
					if(xsdPath.lastSegment instanceof XmlSchemaAttribute) {							
						setAttribute(element, (XmlSchemaAttribute) xsdPath.lastSegment, (XmlSchemaSimpleType)type, value);
					} else if(xsdPath.lastSegment instanceof XmlSchemaElement) {
						// When setText reports that nothing was written, only the leaf element is
						// detached; the parent segments that addBranch created stay in the
						// document.
						if(!setText(element, value, (XmlSchemaElement) xsdPath.lastSegment, (XmlSchemaSimpleType)type)) {
							element.detach();
						}
					}
				}				
			} else if(xsdProperty instanceof IXsdObjectProperty) {
				IXsdObjectProperty refObject = (IXsdObjectProperty) xsdProperty;
				if(refObject.isCollection()) {
					if(!refObject.getTargetXsdObjects().isEmpty()) {
						// The parent path is built once for the whole collection, and each target
						// object gets its own leaf element; for a path a/b with three objects,
						// this gives one a element holding three b elements.
						XsdPath branchPath = xsdPath.getParentPath();
						// A null or empty parent path means the children go directly under the
						// current parent.
						Element branch = branchPath != null && !branchPath.isEmpty() ? addBranch(parent, branchPath, schema) : parent;
						for(IXsdObject xObj : refObject.getTargetXsdObjects()) {
							appendChildren(simpleType
									? branch
									: addBranch(branch, (XmlSchemaElement)lastSegment, schema)
									, xObj);
						}
					}
				} else {
					// A single reference follows the same layout as a collection, and a null
					// target writes nothing, not even the parent path.
					IXsdObject xObj = refObject.getTargetXsdObject();
					if(xObj != null) {
						XsdPath branchPath = xsdPath.getParentPath();
						Element branch = branchPath != null && !branchPath.isEmpty() ? addBranch(parent, branchPath, schema) : parent;
						appendChildren(simpleType ? branch : addBranch(branch, (XmlSchemaElement)lastSegment, schema), xObj);
					}
				}
			} 
		}
	}
	
	private Element addBranch(Branch branch, XsdPath xsdPath, XmlSchema xmlSchema) {
		// Each call adds new elements and never reuses an existing sibling, so two properties with
		// the same parent path produce two separate parent elements.
		for(XmlSchemaElement xmlSchemaElement : xsdPath.parentSegments) {
			branch = addBranch(branch, xmlSchemaElement, xmlSchema);
		}
		if(xsdPath.lastSegment instanceof XmlSchemaElement) {
			branch = addBranch(branch, (XmlSchemaElement) xsdPath.lastSegment, xmlSchema);
		}
		return (Element)branch;		
	}
	
	private Element addBranch(Branch branch, XmlSchemaElement xmlSchemaElement, XmlSchema xmlSchema) {
		// The ref name is preferred, so a reference to a global element is written with that
		// element's name and namespace.
		QName qName = xmlSchemaElement.getRefName();
		if(qName == null) {
			qName = xmlSchemaElement.getQName();
		}
		// Without any qualified name, a plain unqualified element is added under the element's
		// local name.
		if(qName == null) return branch.addElement(xmlSchemaElement.getName());
		
		// A Document has no root element yet to declare prefixes on, so the single-argument
		// conversion is used for the root itself.
		if(branch instanceof Document) {
			return branch.addElement(toDom4jQName(qName));
		} else{
			// Namespace declarations always go on the document root, not on the local branch.
			return branch.addElement(toDom4jQName(qName, branch.getDocument().getRootElement()));
		}
	}
	
	private org.dom4j.QName toDom4jQName(QName qName, Element root) {
		String nsUri = qName.getNamespaceURI();
		if(StringUtils.isBlank(nsUri)) {
			return org.dom4j.QName.get(qName.getLocalPart());
		}
		XmlSchema schema = rootObject.getXmlSchemaCollection().schemaForNamespace(nsUri);
		String prefix = schema.getNamespaceContext().getPrefix(nsUri);
		// The first use of a URI declares it on the root under a prefix made unique. If the URI is
		// already declared and the schema gives no prefix, the root's existing prefix is reused.
		if(root.getNamespaceForURI(nsUri) == null) {
			prefix = getValidPrefix(prefix, root);
			root.addNamespace(prefix, nsUri);
		} else if(StringUtils.isBlank(prefix)) {
			prefix = root.getNamespaceForURI(nsUri).getPrefix();
		}
		return org.dom4j.QName.get(qName.getLocalPart(), prefix, nsUri);
	}

	/**
	 * Traced: "tns" when free stays "tns"; a blank prefix becomes "ns"; a taken "tns" or "ns"
	 * becomes "ns1", then "ns2" if "ns1" is also taken.
	 */
	private String getValidPrefix(String prefix, Element root) {
		prefix = StringUtils.defaultIfEmpty(prefix, "ns");
		int pos = 1;		
		while(root.getNamespaceForPrefix(prefix) != null) {
			prefix = "ns" + (pos++);
		}
		return prefix;
	}
	
	/**
	 * compute the list of correct order of appendChilren according to the xsd requirements
	 */
	private List<IXsdProperty> computeProperties(List<IXsdProperty> properties, XmlSchemaObject xmlSchemaObject) {
		XmlSchemaComplexType complexType = null;
		if(xmlSchemaObject instanceof XmlSchemaComplexType) {
			complexType = (XmlSchemaComplexType) xmlSchemaObject; 
		} else if(xmlSchemaObject instanceof XmlSchemaElement) {
			XmlSchemaType type = XsdHelper.getSchemaType(xmlSchemaObject, rootObject.getXmlSchemaCollection());
			if(type instanceof XmlSchemaComplexType) {
				complexType = (XmlSchemaComplexType) type;
			} else {
				// An element whose type is not complex keeps its properties in their original
				// order.
				return properties;
			}
		}
		if(complexType != null) {
			List<XmlSchemaElement> children = XsdHelper.getXmlSchemaElements(complexType, rootObject.getXmlSchemaCollection());
			if(!children.isEmpty()) {
				List<IXsdProperty> result = new ArrayList<IXsdProperty>();
				Map<String, IXsdProperty> propertiesByMappingName = new HashMap<String, IXsdProperty>();
				for(IXsdProperty xsdProperty : properties) {
					String name = xsdProperty.getMappingName();
					// A mapping name is keyed by its first path segment, so "address/street"
					// becomes "address". Because the test is indexOf > 0, a leading slash keeps
					// the whole name. With duplicate keys, the later property replaces the earlier
					// one in the map.
					if(name.indexOf('/')>0) {
						name = StringUtils.substringBefore(name, "/");
					}
					propertiesByMappingName.put(name, xsdProperty);
				}
				
				// Properties matching schema child elements come first, in the order the complex
				// type declares those elements.
				for(XmlSchemaElement obj : children) {
					IXsdProperty xsdProperty = propertiesByMappingName.get(obj.getName());
					if(xsdProperty != null) {
						result.add(xsdProperty);
					}
				}
				// Attributes, unmatched names and properties displaced from the map follow,
				// keeping their original relative order; contains compares with equals.
				for(IXsdProperty xsdProperty : properties) {
					if(!result.contains(xsdProperty)) {
						result.add(xsdProperty);
					}
				}				
				return result;
			}
		} 
		// Reached for schema objects that are neither complex types nor elements, and for complex
		// types without child elements.
		return properties;
	}
	
}
