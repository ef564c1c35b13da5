/*
 * Copies values from a dom4j element tree into an IXsdObject graph and returns the root object's
 * persistent bean. The constructor rejects null arguments, and digest starts a recursive fill at
 * the root. For each object, value properties are first read by XPath from the element, as element
 * text or attribute value. The object is then saved, and every node matching an object property
 * becomes a new child object that is filled the same way. Objects bound to a simple-typed schema
 * element take the element's own text into their first property instead.
 */
package com.cyderex.xsd.xml.digesters;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaElement;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleType;
import com.cyderex.xsd.XsdHelper;
import com.cyderex.xsd.objects.IXsdObject;
import com.cyderex.xsd.objects.IXsdObjectProperty;
import com.cyderex.xsd.objects.IXsdProperty;
import com.cyderex.xsd.objects.IXsdValueProperty;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Node;

public class XmlDocumentDigester {
	
	private final Element rootElement;
	private final IXsdObject rootObject;
		
	public XmlDocumentDigester(
			Element rootElement,
			IXsdObject rootObject
			) {
		if(rootElement == null)
			throw new InvalidParameterException("Invalid null roolElement parameter");
		if(rootObject == null)
			throw new InvalidParameterException("Invalid null rootObject parameter");
		this.rootElement = rootElement;
		this.rootObject = rootObject;
	}
	
	/**
	 * The whole graph is filled and saved before the bean is requested, so the bean reflects every
	 * value read.
	 */
	public Object digest() throws Exception {
		fillObject(rootElement, rootObject);
		return rootObject.getPersistentBean();
	}

	private void fillObject(Element element, IXsdObject object) throws Exception {
		List<IXsdObjectProperty> xsdObjectProps = new ArrayList<IXsdObjectProperty>();
		// A simple-typed element holds a single value, so only the first property receives the
		// element's own text, any other properties are ignored, and the method returns without
		// recursing.
		if(object.getXmlSchemaObject() instanceof XmlSchemaElement &&
		   XsdHelper.getSchemaType(
				   object.getXmlSchemaObject(),
				   object.getXmlSchemaCollection()
				   ) instanceof XmlSchemaSimpleType) {
			if(element != null && !object.getProperties().isEmpty()) {
				IXsdProperty xsdProperty = object.getProperties().iterator().next();
				if(xsdProperty instanceof IXsdValueProperty) {
					((IXsdValueProperty) xsdProperty).setValue(element.getText());
					object.save();
				}
			}
			return;
		}
		
		for (IXsdProperty xsdProperty : object.getProperties()) {
			String xPath = xsdProperty.getXsdPath().toXPath();
			if(xsdProperty instanceof IXsdValueProperty) {
				// selectSingleNode yields the first match or null; any node that is neither an
				// element nor an attribute leaves value null.
				Node propNode = element.selectSingleNode(xPath);
				String value = null;
				if(propNode instanceof Element) {
					value = propNode.getText();	
				} else if(propNode instanceof Attribute) {
					value = ((Attribute) propNode).getValue();
				}
				// A missing node leaves the property's current value untouched rather than
				// clearing it.
				if(value != null) {
					((IXsdValueProperty) xsdProperty).setValue(value);
				}
			} else if(xsdProperty instanceof IXsdObjectProperty) {
				xsdObjectProps.add((IXsdObjectProperty) xsdProperty);
			}
		}
		// The object is saved after its value properties are set and before any child objects are
		// created under it.
		object.save();
		for (IXsdObjectProperty refXsdObject : xsdObjectProps) {
			String xPath = refXsdObject.getXsdPath().toXPath();
			// Every matching node is cast to Element and gets its own fresh target object from
			// createObject, so three matching nodes yield three objects.
			List<?> elements = element.selectNodes(xPath);
			if(!elements.isEmpty()) {
				for(Iterator<?> iterator = elements.iterator(); iterator.hasNext(); ) {
					Element obElement = (Element)iterator.next();
					fillObject(obElement, refXsdObject.createObject());
				}
				// The property is saved only when at least one node matched, and only after all of
				// its new objects have been filled.
				refXsdObject.save();
			}		
		}
	}
}
