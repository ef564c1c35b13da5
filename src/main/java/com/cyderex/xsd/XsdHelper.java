/*
 * Static helpers that answer questions about schema objects in an XmlSchemaCollection: following
 * refs, finding an object's type or base type, listing the elements a complex type contains,
 * reading names, QNames, defaults and enumerations, and judging occurrence and qualification. No
 * state is kept between calls. Type lookup goes through getSchemaType, which getComplextType and
 * getExtendedType build on, and getXmlSchemaElements and isInnerObject walk group particles
 * recursively with those lookups and getParticle.
 */
package com.cyderex.xsd;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchema;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaAttribute;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaComplexContent;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaComplexContentExtension;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaComplexType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaElement;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaEnumerationFacet;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaForm;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaGroupBase;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaParticle;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleTypeRestriction;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaType;
import com.cyderex.lib.apache.ws.commons.schema.utils.NamespacePrefixList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.commons.lang.StringUtils;

public class XsdHelper {

	/**
	 * Private so the class is never instantiated; every member is static.
	 */
	private XsdHelper() {
	}

	/**
	 * Appends element declarations reachable through group particles, in schema order: a group is
	 * walked item by item, descending into nested groups, while items of other kinds are ignored.
	 * Element refs are added as the ref objects, not their targets. Objects that are neither
	 * complex types nor groups add nothing.
	 */
	private static void collectXmlSchemaElements(XmlSchemaObject obj, XmlSchemaCollection schemas,
			List<XmlSchemaElement> result) {
		if (obj instanceof XmlSchemaComplexType) {
			XmlSchemaComplexType complexType = (XmlSchemaComplexType) obj;
			XmlSchemaParticle particle = complexType.getParticle();
			// A type with its own group particle is read from that alone; the complex content
			// branch is tried only when there is none.
			if (particle instanceof XmlSchemaGroupBase) {
				collectXmlSchemaElements(particle, schemas, result);
			} else {
				XmlSchemaComplexContent complexContent;
				if (complexType.getContentModel() instanceof XmlSchemaComplexContent) {
					complexContent = (XmlSchemaComplexContent) complexType.getContentModel();
					if (complexContent.getContent() instanceof XmlSchemaComplexContentExtension) {
						XmlSchemaComplexContentExtension ext = (XmlSchemaComplexContentExtension) complexContent
								.getContent();
						// The base type's elements are collected first, so inherited elements come
						// before the extension's own. The base is found by name and used only if
						// it resolves to a complex type, and this same method then follows a chain
						// of extensions to its root.
						XmlSchemaType extendedType = getExtendedType(complexType, schemas);
						if (extendedType instanceof XmlSchemaComplexType) {
							collectXmlSchemaElements(extendedType, schemas, result);
						}

						if (ext.getParticle() instanceof XmlSchemaGroupBase) {
							collectXmlSchemaElements(ext.getParticle(), schemas, result);
						}
					}
				}
			}
		} else {
			if (obj instanceof XmlSchemaGroupBase) {
				Iterator iterator = ((XmlSchemaGroupBase) obj).getItems().getIterator();

				while (iterator.hasNext()) {
					XmlSchemaObject obj2 = (XmlSchemaObject) iterator.next();
					if (obj2 instanceof XmlSchemaElement) {
						result.add((XmlSchemaElement) obj2);
					} else if (obj2 instanceof XmlSchemaGroupBase) {
						collectXmlSchemaElements(obj2, schemas, result);
					}
				}
			}

		}
	}

	/**
	 * Follows one ref: an attribute or element with a ref name is swapped for whatever the
	 * collection returns for that name; anything else is returned unchanged.
	 */
	public static XmlSchemaObject dereference(XmlSchemaObject xmlSchemaObject, XmlSchemaCollection schemas) {
		XmlSchemaAttribute attribute;
		XmlSchemaElement element;
		if (xmlSchemaObject instanceof XmlSchemaAttribute) {
			attribute = (XmlSchemaAttribute) xmlSchemaObject;
			if (attribute.getRefName() != null) {
				return schemas.getAttributeByQName(attribute.getRefName());
			}
		} else if (xmlSchemaObject instanceof XmlSchemaElement) {
			element = (XmlSchemaElement) xmlSchemaObject;
			if (element.getRefName() != null) {
				return schemas.getElementByQName(element.getRefName());
			}
		}

		return xmlSchemaObject;
	}

	/**
	 * Elements go through getSchemaType, so refs are followed and an unresolvable ref throws; a
	 * complex type passes through, and any other result gives null.
	 */
	public static XmlSchemaComplexType getComplextType(XmlSchemaObject obj, XmlSchemaCollection schemas) {
		if (obj instanceof XmlSchemaElement) {
			XmlSchemaElement element = (XmlSchemaElement) obj;
			XmlSchemaType type = getSchemaType(element, schemas);
			if (type instanceof XmlSchemaComplexType) {
				return (XmlSchemaComplexType) type;
			}
		} else if (obj instanceof XmlSchemaComplexType) {
			return (XmlSchemaComplexType) obj;
		}

		return null;
	}

	/**
	 * Only attributes and elements carry a default; anything else, null included, throws
	 * IllegalArgumentException because null fails both instanceof tests.
	 */
	public static String getDefaultValue(XmlSchemaObject xmlSchemaObject) {
		if (xmlSchemaObject instanceof XmlSchemaAttribute) {
			return ((XmlSchemaAttribute) xmlSchemaObject).getDefaultValue();
		} else if (xmlSchemaObject instanceof XmlSchemaElement) {
			return ((XmlSchemaElement) xmlSchemaObject).getDefaultValue();
		} else
			throw new IllegalArgumentException("The given object '" + xmlSchemaObject + "' does not support default value");
	}

	/**
	 * Collects enumeration facet values as strings in facet order, skipping null values and other
	 * facets: enumerations A and B plus a maxLength facet give [A, B]. Content that is not a
	 * restriction, or has no enumerations, gives null rather than an empty list.
	 */
	public static List<String> getEnumerationValues(XmlSchemaSimpleType simpleType) {
		List<String> enumValues = new ArrayList();
		Object obj = simpleType.getContent();
		Iterator iterator;
		if (obj instanceof XmlSchemaSimpleTypeRestriction) {
			XmlSchemaSimpleTypeRestriction restriction = (XmlSchemaSimpleTypeRestriction) obj;
			iterator = restriction.getFacets().getIterator();

			while (iterator.hasNext()) {
				obj = iterator.next();
				if (obj instanceof XmlSchemaEnumerationFacet) {
					Object value = ((XmlSchemaEnumerationFacet) obj).getValue();
					if (value != null) {
						enumValues.add(value.toString());
					}
				}
			}
		}

		if (!enumValues.isEmpty()) {
			return Collections.unmodifiableList(enumValues);
		} else {
			return null;
		}
	}

	/**
	 * Takes an element's resolved type, or the object itself if it is a type, and looks up the
	 * base type it names. No type or no base name gives null; otherwise the collection's lookup is
	 * returned as is.
	 */
	public static XmlSchemaType getExtendedType(XmlSchemaObject xmlSchemaObject, XmlSchemaCollection schemas) {
		XmlSchemaType xmlSchemaType = null;
		if (xmlSchemaObject instanceof XmlSchemaElement) {
			xmlSchemaType = getSchemaType((XmlSchemaElement) xmlSchemaObject, schemas);
		} else if (xmlSchemaObject instanceof XmlSchemaType) {
			xmlSchemaType = (XmlSchemaType) xmlSchemaObject;
		}

		return xmlSchemaType != null && xmlSchemaType.getBaseSchemaTypeName() != null
				? schemas.getTypeByQName(xmlSchemaType.getBaseSchemaTypeName())
				: null;
	}

	/**
	 * Same rules as getDefaultValue: attributes and elements only, anything else throws
	 * IllegalArgumentException.
	 */
	public static String getFixedValue(XmlSchemaObject xmlSchemaObject) {
		if (xmlSchemaObject instanceof XmlSchemaAttribute) {
			return ((XmlSchemaAttribute) xmlSchemaObject).getFixedValue();
		} else if (xmlSchemaObject instanceof XmlSchemaElement) {
			return ((XmlSchemaElement) xmlSchemaObject).getFixedValue();
		} else
			throw new IllegalArgumentException("The given object '" + xmlSchemaObject + "' does not support fixed value");
	}

	/**
	 * For elements and attributes a ref wins and yields only its local part, dropping the
	 * namespace; types give their own name and other kinds null.
	 */
	public static String getName(XmlSchemaObject obj) {
		XmlSchemaElement element;
		if (obj instanceof XmlSchemaElement) {
			element = (XmlSchemaElement) obj;
			if (element.getRefName() != null) {
				return element.getRefName().getLocalPart();
			} else {
				return element.getName();
			}
		} else if (obj instanceof XmlSchemaAttribute) {
			XmlSchemaAttribute attribute = (XmlSchemaAttribute) obj;
			if (attribute.getRefName() != null) {
				return attribute.getRefName().getLocalPart();
			} else {
				return attribute.getName();
			}
		} else if (obj instanceof XmlSchemaComplexType) {
			return ((XmlSchemaComplexType) obj).getName();
		} else {
			return obj instanceof XmlSchemaSimpleType ? ((XmlSchemaSimpleType) obj).getName() : null;
		}
	}

	/**
	 * The type's own particle is preferred; only when absent is a complex content extension's
	 * particle used. The base type's particle is not merged in, and other content models give
	 * null.
	 */
	public static XmlSchemaParticle getParticle(XmlSchemaComplexType complexType) {
		XmlSchemaParticle particle = complexType.getParticle();
		if (particle == null && complexType.getContentModel() instanceof XmlSchemaComplexContent) {
			XmlSchemaComplexContent complexContent = (XmlSchemaComplexContent) complexType.getContentModel();
			if (complexContent.getContent() instanceof XmlSchemaComplexContentExtension) {
				XmlSchemaComplexContentExtension ext = (XmlSchemaComplexContentExtension) complexContent.getContent();
				return ext.getParticle();
			}
		}

		return particle;
	}

	/**
	 * A ref takes precedence, so a ref reports the QName of its target. isAnonymousComplexType
	 * treats a null result for a complex type as anonymous.
	 */
	public static QName getQName(XmlSchemaObject obj) {
		XmlSchemaElement element;
		if (obj instanceof XmlSchemaElement) {
			element = (XmlSchemaElement) obj;
			if (element.getRefName() != null) {
				return element.getRefName();
			} else {
				return element.getQName();
			}
		} else if (obj instanceof XmlSchemaAttribute) {
			XmlSchemaAttribute attribute = (XmlSchemaAttribute) obj;
			if (attribute.getRefName() != null) {
				return attribute.getRefName();
			} else {
				return attribute.getQName();
			}
		} else if (obj instanceof XmlSchemaComplexType) {
			return ((XmlSchemaComplexType) obj).getQName();
		} else {
			return obj instanceof XmlSchemaSimpleType ? ((XmlSchemaSimpleType) obj).getQName() : null;
		}
	}

	/**
	 * With no QName, one is parsed from getName by QName.valueOf, which accepts a bare local name
	 * or {namespace}local and throws IllegalArgumentException on null. A blank namespace needs no
	 * prefix, so that QName is returned untouched.
	 */
	public static QName getQName(XmlSchemaObject xmlSchemaObject, XmlSchemaCollection schemas) {
		QName qName = getQName(xmlSchemaObject);
		if (qName == null) {
			return QName.valueOf(getName(xmlSchemaObject));
		} else {
			String nsUri = qName.getNamespaceURI();
			if (StringUtils.isBlank(nsUri)) {
				return qName;
			} else {
				// Example: for {urn:a}item the schema for urn:a is fetched and the prefix it binds
				// to urn:a is attached.
				XmlSchema schema = schemas.schemaForNamespace(nsUri);
				NamespacePrefixList nsPrefixList = schema.getNamespaceContext();
				String prefix = nsPrefixList.getPrefix(nsUri);
				return new QName(nsUri, qName.getLocalPart(), prefix);
			}
		}
	}

	/**
	 * An element ref is followed one level, and an unresolvable ref throws NullPointerException
	 * naming it. An attribute's named type is looked up in the collection, and an attribute that
	 * names no type is treated as the string base type. Types pass through, and other kinds give
	 * null.
	 */
	public static XmlSchemaType getSchemaType(XmlSchemaObject xmlSchemaObject, XmlSchemaCollection schemas) {
		XmlSchemaElement xmlSchemaElement;
		if (xmlSchemaObject instanceof XmlSchemaElement) {
			xmlSchemaElement = (XmlSchemaElement) xmlSchemaObject;
			if (xmlSchemaElement.getRefName() != null) {
				QName refName = xmlSchemaElement.getRefName();
				// Reassigned to the target so the return below reads the referenced global's type,
				// not the ref's.
				xmlSchemaElement = schemas.getElementByQName(refName);
				if (xmlSchemaElement == null) {
					throw new NullPointerException("Invalid ref-name " + refName);
				}
			}

			return xmlSchemaElement.getSchemaType();
		} else {
			XmlSchemaAttribute xmlSchemaAttribute;
			if (xmlSchemaObject instanceof XmlSchemaAttribute) {
				xmlSchemaAttribute = (XmlSchemaAttribute) xmlSchemaObject;
				XmlSchemaSimpleType type = xmlSchemaAttribute.getSchemaType();
				// The lookup result is returned even if nothing is found; the string fallback
				// applies only when no type name is given.
				if (type == null && xmlSchemaAttribute.getSchemaTypeName() != null) {
					return schemas.getTypeByQName(xmlSchemaAttribute.getSchemaTypeName());
				}
				return type == null ? schemas.getTypeByQName(XsdBaseType.STRING.qName) : type;
			} else {
				return xmlSchemaObject instanceof XmlSchemaType ? (XmlSchemaType) xmlSchemaObject : null;
			}
		}
	}

	/**
	 * Returns a new mutable list on each call; a null type gives an empty list, not null.
	 */
	public static List<XmlSchemaElement> getXmlSchemaElements(XmlSchemaComplexType complexType,
			XmlSchemaCollection schemas) {
		List<XmlSchemaElement> result = new ArrayList();
		if (complexType != null) {
			collectXmlSchemaElements(complexType, schemas, result);
		}

		return result;
	}

	/**
	 * Refs are followed through getSchemaType; a simple type or no type gives false.
	 */
	public static boolean hasAnonymousComplexType(XmlSchemaElement element, XmlSchemaCollection schemas) {
		XmlSchemaType type = getSchemaType(element, schemas);
		return type instanceof XmlSchemaComplexType ? isAnonymousComplexType((XmlSchemaComplexType) type) : false;
	}

	public static boolean isAnonymousComplexType(XmlSchemaComplexType complexType) {
		return complexType != null && getQName(complexType) == null;
	}

	/**
	 * True when either bound exceeds one: minOccurs 0 with maxOccurs 1 gives false, maxOccurs 5
	 * gives true, minOccurs 2 with maxOccurs 2 gives true. Attributes and other non-particles give
	 * false.
	 */
	public static boolean isCardMany(XmlSchemaObject object) {
		if (object instanceof XmlSchemaParticle) {
			return ((XmlSchemaParticle) object).getMaxOccurs() > 1L || ((XmlSchemaParticle) object).getMinOccurs() > 1L;
		} else {
			return object instanceof XmlSchemaElement
					? ((XmlSchemaElement) object).getMaxOccurs() > 1L || ((XmlSchemaElement) object).getMinOccurs() > 1L
					: false;
		}
	}

	/**
	 * Mandatory means minOccurs of at least one; attributes always give false here, whatever their
	 * use setting.
	 */
	public static boolean isMandatory(XmlSchemaObject object) {
		if (object instanceof XmlSchemaParticle) {
			return ((XmlSchemaParticle) object).getMinOccurs() > 0L;
		} else {
			return object instanceof XmlSchemaElement ? ((XmlSchemaElement) object).getMinOccurs() > 0L : false;
		}
	}

	/**
	 * Tells whether object occurs, by identity, in parent's group content. A group parent is
	 * searched directly; an element or complex type parent is reduced to its particle through
	 * getComplextType and getParticle, and only a group particle is searched. Nested groups and
	 * elements with an anonymous complex type are searched recursively, but elements with a named
	 * type are not entered. No group content gives false.
	 */
	public static boolean isInnerObject(XmlSchemaObject parent, XmlSchemaObject object, XmlSchemaCollection schemas) {
		XmlSchemaGroupBase groupBase = null;
		if (parent instanceof XmlSchemaGroupBase) {
			groupBase = (XmlSchemaGroupBase) parent;
		} else {
			XmlSchemaComplexType complexType = getComplextType(parent, schemas);
			XmlSchemaParticle particle;
			if (complexType != null) {
				particle = getParticle(complexType);
				if (particle instanceof XmlSchemaGroupBase) {
					groupBase = (XmlSchemaGroupBase) particle;
				}
			}
		}

		if (groupBase != null) {
			Iterator i = groupBase.getItems().getIterator();

			// skips elements without an anonymous complex type, recursing into the other items
			XmlSchemaObject child;
			// Example: a sequence holds element a with an inline type whose sequence holds b;
			// searching for b, a is not skipped, the recursion into a's type finds b and the loop
			// ends with true.
			do {
				if (!i.hasNext()) {
					return false;
				}

				child = (XmlSchemaObject) i.next();
				if (child == object) {
					return true;
				}
			} while (child instanceof XmlSchemaElement && (getComplextType(child, schemas) == null
					|| !hasAnonymousComplexType((XmlSchemaElement) child, schemas))
					|| !isInnerObject(child, object, schemas));

			return true;
		} else {
			return false;
		}
	}

	/**
	 * An explicit form wins. A missing form or "none" falls back to the declaration's own QName:
	 * the schema gives a local declaration the target namespace only when its form or the
	 * schema's form default is qualified, and a global one always, so a namespace that is not blank
	 * means qualified. Other kinds give false.
	 */
	public static boolean isQualifierRequired(XmlSchemaObject xmlSchemaObject) {
		XmlSchemaForm form = null;
		if (xmlSchemaObject instanceof XmlSchemaElement) {
			form = ((XmlSchemaElement) xmlSchemaObject).getForm();
			if (form == null || "none".equals(form.getValue())) {
				QName qName = getQName(xmlSchemaObject);
				return qName != null && !StringUtils.isBlank(qName.getNamespaceURI());
			}
		} else if (xmlSchemaObject instanceof XmlSchemaAttribute) {
			form = ((XmlSchemaAttribute) xmlSchemaObject).getForm();
			if (form == null || "none".equals(form.getValue())) {
				QName qName = getQName(xmlSchemaObject);
				return qName != null && !StringUtils.isBlank(qName.getNamespaceURI());
			}
		}

		// Reached with an explicit form or a kind that is neither element nor attribute; any value
		// other than qualified, such as unqualified, gives false.
		return form != null && "qualified".equals(form.getValue());
	}
}
