/*
 * Builds a map-backed object model for one schema object. The constructor resolves the object's
 * complex type. With no complex type it adds a single value property for the object itself. With
 * one, it adds a property per element of that type and then a value property per attribute. Every
 * property reads and writes the shared `values` map by its mapping name, and that map is what
 * `getPersistentBean` returns. Object properties create child `MapXsdObject`s on demand and put
 * either the child or the list of all children into the map.
 */
package com.cyderex.xsd.objects;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchema;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaComplexType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaElement;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;
import com.cyderex.xsd.XsdHelper;
import com.cyderex.xsd.XsdPath;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * The caller's object model in the digester tests: an object over a map of values by name. Its
 * properties follow the schema object it stands for, with paths relative to it: a simple element or
 * attribute is a value, a complex or repeated element an object (a list of them when repeated).
 */
public class MapXsdObject implements IXsdObject {

	private final XmlSchemaObject schemaObject;
	private final XmlSchemaCollection schemas;
	private final List<IXsdProperty> properties = new ArrayList<IXsdProperty>();
	/**
	 * Insertion order is kept, so `toString` and the bean list entries in the order they were
	 * first set; all inner properties of this object write here.
	 */
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();

	public MapXsdObject(XmlSchemaObject schemaObject, XmlSchemaCollection schemas) {
		this.schemaObject = schemaObject;
		this.schemas = schemas;
		XmlSchemaComplexType type = XsdHelper.getComplextType(schemaObject, schemas);
		// No complex type means a simple element or attribute, so the object holds one value keyed
		// by its own name.
		if (type == null) {
			properties.add(new ValueProperty(schemaObject));
			return;
		}
		for (XmlSchemaElement element : XsdHelper.getXmlSchemaElements(type, schemas)) {
			boolean complex = XsdHelper.getComplextType(element, schemas) != null;
			// A repeated simple element such as a string with maxOccurs 3 also becomes an
			// `ObjectProperty`, so its values live in child objects rather than in one map entry.
			properties.add(complex || element.getMaxOccurs() > 1 ? new ObjectProperty(element) : new ValueProperty(element));
		}
		// Attributes are added after the elements, so `getProperties` lists element properties
		// first.
		for (Iterator<?> i = type.getAttributes().getIterator(); i.hasNext();) {
			properties.add(new ValueProperty((XmlSchemaObject) i.next()));
		}
	}

	public List<IXsdProperty> getProperties() {
		return properties;
	}

	/**
	 * Linear search; when two properties share a mapping name the first one added wins, and an
	 * unknown name gives null.
	 */
	public IXsdProperty getProperty(String mappingName) {
		for (IXsdProperty property : properties) {
			if (property.getMappingName().equals(mappingName)) {
				return property;
			}
		}
		return null;
	}

	public Object getPersistentBean() {
		return values;
	}

	public XmlSchemaObject getXmlSchemaObject() {
		return schemaObject;
	}

	public XmlSchema getXmlSchema() {
		QName qName = XsdHelper.getQName(schemaObject);
		// Null when the schema object has no QName; otherwise the schema is looked up by that
		// name's namespace.
		return qName == null ? null : schemas.schemaForNamespace(qName.getNamespaceURI());
	}

	public XmlSchemaCollection getXmlSchemaCollection() {
		return schemas;
	}

	public void save() {
	}

	@Override
	public String toString() {
		return values.toString();
	}

	private class ValueProperty implements IXsdValueProperty {
		private final XmlSchemaObject schemaObject;

		ValueProperty(XmlSchemaObject schemaObject) {
			this.schemaObject = schemaObject;
		}

		public XsdPath getXsdPath() {
			return new XsdPath(schemaObject);
		}

		public String getMappingName() {
			return XsdHelper.getName(schemaObject);
		}

		public Object getValue() {
			// Keyed only by mapping name, so two properties with the same name read and write one
			// entry.
			return values.get(getMappingName());
		}

		public void setValue(Object value) {
			values.put(getMappingName(), value);
		}
	}

	private class ObjectProperty implements IXsdObjectProperty {
		private final XmlSchemaElement element;
		private final List<MapXsdObject> targets = new ArrayList<MapXsdObject>();

		ObjectProperty(XmlSchemaElement element) {
			this.element = element;
		}

		public XsdPath getXsdPath() {
			return new XsdPath(element);
		}

		public String getMappingName() {
			return XsdHelper.getName(element);
		}

		public boolean isCollection() {
			return element.getMaxOccurs() > 1;
		}

		public List<MapXsdObject> getTargetXsdObjects() {
			return targets;
		}

		public IXsdObject getTargetXsdObject() {
			// The first child created, or null until `createObject` has been called.
			return targets.isEmpty() ? null : targets.get(0);
		}

		public IXsdObject createObject() {
			XmlSchemaComplexType type = XsdHelper.getComplextType(element, schemas);
			// The child is built over the complex type when there is one, else over the element
			// itself, which the constructor then turns into a single value property.
			MapXsdObject target = new MapXsdObject(type != null ? type : element, schemas);
			targets.add(target);
			// For a collection the map holds the live `targets` list, so later children show up
			// without another put; otherwise the entry is replaced by the newest child.
			values.put(getMappingName(), isCollection() ? targets : target);
			return target;
		}

		public void save() {
		}
	}
}
