/*
 * Immutable path of schema objects, outermost first, where every step before the last is an
 * element and the last may be an element or attribute. One constructor builds from an array,
 * dropping nulls; the other appends one object to a path; getParentPath drops the last step.
 * toXPath renders steps matched by local name and namespace.
 */
package com.cyderex.xsd;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaAttribute;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaElement;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.commons.lang.StringUtils;

public final class XsdPath {

	public final List<XmlSchemaObject> segments;
	public final List<XmlSchemaElement> parentSegments;
	public final XmlSchemaObject lastSegment;

	public XsdPath(XmlSchemaObject... objects) {
		// A null or empty array, or one holding a single null, gives the empty path with
		// lastSegment null. Otherwise nulls are dropped, and if none remain, as with two nulls,
		// InvalidParameterException is thrown.
		if (objects != null && objects.length != 0 && (objects[0] != null || objects.length != 1)) {
			List<XmlSchemaObject> temp = new ArrayList();

			int i;
			for (i = 0; i < objects.length; ++i) {
				if (objects[i] != null) {
					temp.add(objects[i]);
				}
			}

			if (temp.isEmpty()) {
				throw new InvalidParameterException("Invalid 'elements' empty parameter");
			} else {
				List<XmlSchemaElement> tempParentSegments;
				if (temp.size() > 1) {
					tempParentSegments = new ArrayList();

					for (i = 0; i < temp.size() - 1; ++i) {
						// The cast throws ClassCastException when a step before the last is not an
						// element.
						tempParentSegments.add((XmlSchemaElement) temp.get(i));
					}

					this.parentSegments = Collections.unmodifiableList(tempParentSegments);
				} else {
					this.parentSegments = Collections.emptyList();
				}

				this.segments = Collections.unmodifiableList(temp);
				this.lastSegment = this.segments.get(this.segments.size() - 1);
			}
		} else {
			this.parentSegments = Collections.emptyList();
			this.segments = Collections.emptyList();
			this.lastSegment = null;
		}
	}

	/**
	 * Every step of path is copied into segments and, through the loop's update clause, into
	 * parentSegments, so path's last step must be an element or the cast fails. The appended
	 * object is not checked.
	 */
	public XsdPath(XsdPath path, XmlSchemaObject object) {
		if (path.lastSegment instanceof XmlSchemaAttribute) {
			throw new IllegalArgumentException(
					"Path concatenation is allowed only on an XML schema element (lastSegment=" + path.lastSegment + ")");
		} else {
			List<XmlSchemaObject> tempSegments = new ArrayList();
			List<XmlSchemaElement> tempParentSegments = new ArrayList();
			XmlSchemaObject xmlSchemaObject;
			for (Iterator iterator = path.segments.iterator(); iterator.hasNext(); tempParentSegments
					.add((XmlSchemaElement) xmlSchemaObject)) {
				xmlSchemaObject = (XmlSchemaObject) iterator.next();
				tempSegments.add(xmlSchemaObject);
			}

			tempSegments.add(object);
			this.segments = Collections.unmodifiableList(tempSegments);
			this.parentSegments = Collections.unmodifiableList(tempParentSegments);
			this.lastSegment = object;
		}
	}

	public boolean isEmpty() {
		return this.segments == null || this.segments.isEmpty();
	}

	/**
	 * [a, b, c] gives [a, b]; a one-step path gives the empty path through the zero-length array;
	 * an empty path gives null.
	 */
	public XsdPath getParentPath() {
		return this.segments.isEmpty() ? null
				: new XsdPath(this.parentSegments.toArray(new XmlSchemaElement[0]));
	}

	public String toXPath() {
		StringBuilder sb = new StringBuilder();
		Iterator iterator = this.parentSegments.iterator();

		while (iterator.hasNext()) {
			XmlSchemaElement element = (XmlSchemaElement) iterator.next();
			this.addElementXPathCondition(element, sb);
			sb.append('/');
		}

		if (this.lastSegment instanceof XmlSchemaElement) {
			this.addElementXPathCondition((XmlSchemaElement) this.lastSegment, sb);
		} else if (this.lastSegment instanceof XmlSchemaAttribute) {
			sb.append("@").append(((XmlSchemaAttribute) this.lastSegment).getName());
		}

		return sb.toString();
	}

	/**
	 * The QName is preferred, then the ref name; a blank namespace adds no namespace test, and
	 * with neither only the bare name is written.
	 */
	private void addElementXPathCondition(XmlSchemaElement element, StringBuilder sb) {
		QName qName = element.getQName();
		if (qName == null) {
			qName = element.getRefName();
		}

		String ns;
		if (qName != null) {
			sb.append("*[local-name()='");
			sb.append(qName.getLocalPart());
			sb.append('\'');
			ns = qName.getNamespaceURI();
			if (!StringUtils.isBlank(ns)) {
				sb.append(" and namespace-uri()='");
				sb.append(ns);
				sb.append('\'');
			}

			sb.append(']');
		} else {
			sb.append(element.getName());
		}

	}

	/**
	 * Compares by identity against every step, the last included.
	 */
	public boolean contains(XmlSchemaElement element) {
		Iterator iterator = this.segments.iterator();

		XmlSchemaObject xmlSchemaObject;
		do {
			if (!iterator.hasNext()) {
				return false;
			}

			xmlSchemaObject = (XmlSchemaObject) iterator.next();
		} while (xmlSchemaObject != element);

		return true;
	}
}
