/*
 * Builds and parses the string keys that name mappable parts of an XML schema: slash-joined paths
 * of qualified names ending in a bracketed kind suffix such as "[Element]". The two
 * getMappingNames entry points walk a complex type's particles and attributes. collectComplexNames
 * gathers paths to class-like elements, and collectSimpleNames gathers one-level leaf and
 * attribute names; both decide through isClassMappable and isContainerNode. getQNames, getQName
 * and getClassMappedObject go the other way, splitting a key back into qualified names and
 * resolving it against the schema collection. All members are static and share no state, and the
 * schema collection is passed into each call that resolves references or types.
 */
package com.cyderex.xsd.mapping;

import static com.cyderex.xsd.mapping.XsdObjectType.ATTRIBUTE;
import static com.cyderex.xsd.mapping.XsdObjectType.COMPLEX_TYPE;
import static com.cyderex.xsd.mapping.XsdObjectType.ELEMENT;
import static com.cyderex.xsd.mapping.XsdObjectType.SIMPLE_TYPE;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchema;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaAttribute;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaComplexType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaElement;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaGroupBase;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaParticle;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSequence;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaType;
import com.cyderex.xsd.XmlSchemaObjectProvider;
import com.cyderex.xsd.XsdHelper;
import com.cyderex.xsd.XsdPath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import javax.xml.namespace.QName;

import org.apache.commons.lang.StringUtils;

public class XsdMapping {

    /**
     * With only static members, the private constructor keeps instances from being made.
     */
    private XsdMapping() {
    }

    /**
     * Joins the path with '/' using QName.toString, so namespaced segments keep their "{uri}"
     * prefix, then appends the suffix for the object's kind; e.g. an element at [{urn:a}Order,
     * {urn:a}Line] gives "{urn:a}Order/{urn:a}Line[Element]". Attributes and any other kind give
     * null.
     */
    public static String getMappingName(List<QName> objectPath, XmlSchemaObject obj) {
        if (obj instanceof XmlSchemaElement) {
            return StringUtils.join(objectPath, "/") + ELEMENT.suffix;
        } else if (obj instanceof XmlSchemaComplexType) {
            return StringUtils.join(objectPath, "/") + COMPLEX_TYPE.suffix;
        } else if (obj instanceof XmlSchemaSimpleType) {
            return StringUtils.join(objectPath, "/") + SIMPLE_TYPE.suffix;
        }
        return null;
    }

    /**
     * Unlike getMappingName, this keeps only local parts and always uses the element suffix, so
     * [{urn:a}Order, {urn:a}Line] gives "Order/Line[Element]". The path must be non-empty: the
     * trailing '/' is cut with sb.length() - 1, which is -1 for no segments and makes substring
     * throw.
     */
    public static String getRelationshipMappingName(List<QName> objectPath) {
        StringBuilder sb = new StringBuilder();
        for (QName qName : objectPath) {
            sb.append(qName.getLocalPart()).append('/');
        }
        return sb.substring(0, sb.length() - 1) + ELEMENT.suffix;
    }

    /**
     * Varargs form of the list overload, with the same output and the same need for at least one
     * name.
     */
    public static String getRelationshipMappingName(QName... objectPath) {
        StringBuilder sb = new StringBuilder();
        for (QName qName : objectPath) {
            sb.append(qName.getLocalPart()).append('/');
        }
        return sb.substring(0, sb.length() - 1) + ELEMENT.suffix;
    }

    /**
     * Names a single node rather than a path: the name from XsdHelper.getName plus the suffix for
     * an element, attribute or simple type. Any other object gives null.
     */
    public static String getAttributeMappingName(XmlSchemaObject obj) {
        if (obj instanceof XmlSchemaElement) {
            return XsdHelper.getName(obj) + ELEMENT.suffix;
        } else if (obj instanceof XmlSchemaAttribute) {
            return XsdHelper.getName(obj) + ATTRIBUTE.suffix;
        } else if (obj instanceof XmlSchemaSimpleType) {
            return XsdHelper.getName(obj) + SIMPLE_TYPE.suffix;
        }
        return null;
    }

    /**
     * A null source gives null rather than an empty list. The set drops duplicate paths reached by
     * different routes, and the case-insensitive sort is stable, so names differing only in case
     * keep the order in which they were found.
     */
    public static List<String> getMappingNames(XmlSchemaComplexType sourceComplexType,
            XmlSchemaComplexType targetComplexType, XmlSchemaCollection schemas) {
        Set<String> names = new LinkedHashSet<String>();
        if (sourceComplexType == null) {
            return null;
        }
        collectComplexNames(sourceComplexType, targetComplexType, names, new Stack<String>(), schemas);
        List<String> result = new ArrayList<String>(names);
        Collections.sort(result, String.CASE_INSENSITIVE_ORDER);
        return result;
    }

    /**
     * Collects the object's direct leaf names (single-valued simple elements and attributes),
     * deduplicated and sorted the same way as the other overload.
     */
    public static List<String> getMappingNames(XmlSchemaObject xmlSchemaObject, XmlSchemaCollection schemas) {
        Set<String> names = new LinkedHashSet<String>();
        collectSimpleNames(xmlSchemaObject, names, schemas);
        List<String> result = new ArrayList<String>(names);
        Collections.sort(result, String.CASE_INSENSITIVE_ORDER);
        return result;
    }

    /**
     * The order of checks matters. A complex type with any attribute counts as mappable even when
     * it is a container, while other containers do not. Past that, an element qualifies only with
     * an anonymous complex type and a complex type always qualifies.
     */
    public static boolean isClassMappable(XmlSchemaObject obj, XmlSchemaCollection schemas) {
        XmlSchemaComplexType complexType = XsdHelper.getComplextType(obj, schemas);
        if (complexType != null && complexType.getAttributes().getCount() > 0) {
            return true;
        }
        if (isContainerNode(obj, schemas)) {
            return false;
        }

        if (obj instanceof XmlSchemaElement) {
            return XsdHelper.hasAnonymousComplexType((XmlSchemaElement) obj, schemas);
        } else if (obj instanceof XmlSchemaComplexType) {
            return true;
        }

        return false;
    }

    /**
     * An element counts through its complex type; any other object, or an element without a
     * complex type, is not a container.
     */
    public static boolean isContainerNode(XmlSchemaObject obj, XmlSchemaCollection schemas) {
        if (obj instanceof XmlSchemaComplexType) {
            if (getContainedElement((XmlSchemaComplexType) obj, schemas) != null) {
                return true;
            }
            return false;
        } else if (obj instanceof XmlSchemaElement) {
            XmlSchemaComplexType complexType = XsdHelper.getComplextType(obj, schemas);
            if (complexType != null && getContainedElement(complexType, schemas) != null) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * A container is a complex type whose own particle is a sequence of exactly one item, that
     * item being an element with a complex type; that element is returned. Two items, a choice, or
     * a single simple element all give null.
     */
    public static XmlSchemaElement getContainedElement(XmlSchemaComplexType complexType, XmlSchemaCollection schemas) {
        XmlSchemaParticle particle = complexType.getParticle();
        if (particle instanceof XmlSchemaSequence && ((XmlSchemaSequence) particle).getItems().getCount() == 1) {
            XmlSchemaObject obj = ((XmlSchemaSequence) particle).getItems().getItem(0);
            if (obj instanceof XmlSchemaElement && XsdHelper.getComplextType(obj, schemas) != null) {
                return (XmlSchemaElement) obj;
            }
        }
        return null;
    }

    /**
     * Each local part is prefixed with '_' and the first character is dropped, so [{urn:a}Order,
     * Line] gives "Order_Line". An empty list leaves nothing to drop, and substring(1) throws.
     */
    public static String getName(List<QName> qNames) {
        StringBuilder sb = new StringBuilder();
        for (QName qName : qNames) {
            sb.append('_');
            sb.append(qName.getLocalPart());
        }
        return sb.toString().substring(1).trim();
    }

    /**
     * Adds names without any path prefix. For a complex type, or an element of complex type, it
     * takes the single-valued simple-typed elements directly in the particle plus every attribute,
     * recursing only into nested groups. An element of simple type adds just its own name.
     */
    private static void collectSimpleNames(XmlSchemaObject obj, Set<String> names, XmlSchemaCollection schemas) {
        XmlSchemaComplexType complexType = null;
        if (obj instanceof XmlSchemaComplexType) {
            complexType = (XmlSchemaComplexType) obj;
        } else if (obj instanceof XmlSchemaElement) {
            if (((XmlSchemaElement) obj).getSchemaType() instanceof XmlSchemaComplexType) {
                complexType = (XmlSchemaComplexType) ((XmlSchemaElement) obj).getSchemaType();
            } else if (((XmlSchemaElement) obj).getSchemaType() instanceof XmlSchemaSimpleType) {
                names.add(((XmlSchemaElement) obj).getName() + ELEMENT.suffix);
            }
        } else if (obj instanceof XmlSchemaGroupBase) {
            // A group reached directly, such as a nested sequence, skips elements whose resolved
            // type is class-mappable and recurses into every other item.
            Iterator<?> iterator = ((XmlSchemaGroupBase) obj).getItems().getIterator();
            while (iterator.hasNext()) {
                XmlSchemaObject xmlSchemaObject = (XmlSchemaObject) iterator.next();
                if (xmlSchemaObject instanceof XmlSchemaElement) {
                    XmlSchemaElement xmlSchemaElement = (XmlSchemaElement) xmlSchemaObject;
                    // A reference is resolved to its global declaration before its type is
                    // checked.
                    if (xmlSchemaElement.getRefName() != null) {
                        xmlSchemaElement = schemas.getElementByQName(xmlSchemaElement.getRefName());
                    }
                    if (isClassMappable(xmlSchemaElement.getSchemaType(), schemas)) {
                        continue;
                    }
                }
                collectSimpleNames(xmlSchemaObject, names, schemas);
            }
        }
        if (complexType != null) {
            XmlSchemaParticle particle = XsdHelper.getParticle(complexType);
            if (particle instanceof XmlSchemaGroupBase) {
                Iterator<?> iterator = ((XmlSchemaGroupBase) particle).getItems().getIterator();
                while (iterator.hasNext()) {
                    XmlSchemaObject xmlSchemaObject = (XmlSchemaObject) iterator.next();
                    if (xmlSchemaObject instanceof XmlSchemaElement) {
                        XmlSchemaElement xmlSchemaElement = (XmlSchemaElement) xmlSchemaObject;
                        if (xmlSchemaElement.getRefName() != null) {
                            xmlSchemaElement = schemas.getElementByQName(xmlSchemaElement.getRefName());
                        }
                        // Repeating elements are left out here; collectComplexNames records
                        // repeating simple elements instead.
                        if (!XsdHelper.isCardMany(xmlSchemaElement)) {
                            if (xmlSchemaElement.getSchemaType() instanceof XmlSchemaSimpleType) {
                                names.add(getAttributeMappingName(xmlSchemaElement));
                            }
                        }
                    } else {
                        collectSimpleNames(xmlSchemaObject, names, schemas);
                    }
                }
            }
            Iterator<?> iterator = complexType.getAttributes().getIterator();
            while (iterator.hasNext()) {
                XmlSchemaAttribute xmlSchemaAttribute = (XmlSchemaAttribute) iterator.next();
                // Attribute references are resolved to the global declaration before naming.
                if (xmlSchemaAttribute.getRefName() != null) {
                    xmlSchemaAttribute = schemas.getAttributeByQName(xmlSchemaAttribute.getRefName());
                }
                names.add(getAttributeMappingName(xmlSchemaAttribute));
            }
        }
    }

    /**
     * Depth-first walk that records paths of element names: groups recurse into each item, complex
     * types into their particle, and elements decide by their resolved type. With a target, only
     * elements whose type equals the target are recorded. Without one, class-mappable elements and
     * repeating simple elements are recorded.
     */
    private static void collectComplexNames(XmlSchemaObject obj, XmlSchemaComplexType targetComplexType,
            Set<String> names, Stack<String> nameStack, XmlSchemaCollection schemas) {
        
        if (obj instanceof XmlSchemaGroupBase) {
            Iterator<?> i = ((XmlSchemaGroupBase) obj).getItems().getIterator();
            while (i.hasNext()) {
                collectComplexNames((XmlSchemaObject) i.next(), targetComplexType, names, nameStack, schemas);
            }
        } else if (obj instanceof XmlSchemaElement) {
            XmlSchemaElement xmlSchemaElement = (XmlSchemaElement) obj;
            if (xmlSchemaElement.getRefName() != null) {
                xmlSchemaElement = schemas.getElementByQName(xmlSchemaElement.getRefName());
            }
            String name = XsdHelper.getName(xmlSchemaElement);
            XmlSchemaType xmlSchemaType = xmlSchemaElement.getSchemaType();
            if (xmlSchemaType instanceof XmlSchemaComplexType) {
                // The name is pushed before the checks and popped after them, so a recursion sees
                // the full path and each sibling starts from the same prefix.
                nameStack.push(name);
                // A match ends the descent, so the target's own children are not walked; e.g. if
                // order's type holds only a line element whose type is the target,
                // "order/line[Element]" is added. Because the container test precedes the mappable
                // tests, a container with attributes is walked through rather than recorded.
                if (targetComplexType != null && XsdMapping.equals(xmlSchemaType, targetComplexType)) {
                    names.add(StringUtils.join(nameStack, "/") + ELEMENT.suffix);
                } else if (isContainerNode(xmlSchemaType, schemas)) {
                    collectComplexNames(xmlSchemaType, targetComplexType, names, nameStack, schemas);
                } else if (targetComplexType == null && isClassMappable(xmlSchemaElement, schemas)) {
                    names.add(StringUtils.join(nameStack, "/") + ELEMENT.suffix);
                } else if (targetComplexType == null && isClassMappable(xmlSchemaType, schemas)) {
                    names.add(StringUtils.join(nameStack, "/") + ELEMENT.suffix);
                }
                nameStack.pop();
            } else if (targetComplexType == null && xmlSchemaType instanceof XmlSchemaSimpleType && XsdHelper.isCardMany(xmlSchemaElement)) {
                names.add(XsdHelper.getName(xmlSchemaElement) + ELEMENT.suffix);
            }
        } else if (obj instanceof XmlSchemaComplexType) {
            XmlSchemaComplexType complexType = (XmlSchemaComplexType) obj;
            XmlSchemaParticle particle = XsdHelper.getParticle(complexType);
            collectComplexNames(particle, targetComplexType, names, nameStack, schemas);
        }
    }

    /**
     * Matches by identity, otherwise by the namespace URI and local part of complex types and
     * elements. Anonymous types and other kinds have no QName here and so match only themselves. A
     * complex type and an element with the same QName count as equal.
     */
    public static boolean equals(XmlSchemaObject obj1, XmlSchemaObject obj2) {
        if (obj1 == obj2) {
            return true;
        }
        QName qName1 = null;
        QName qName2 = null;

        if (obj1 instanceof XmlSchemaComplexType) {
            qName1 = ((XmlSchemaComplexType) obj1).getQName();
        } else if (obj1 instanceof XmlSchemaElement) {
            qName1 = ((XmlSchemaElement) obj1).getQName();
        }

        if (obj2 instanceof XmlSchemaComplexType) {
            qName2 = ((XmlSchemaComplexType) obj2).getQName();
        } else if (obj2 instanceof XmlSchemaElement) {
            qName2 = ((XmlSchemaElement) obj2).getQName();
        }

        if (qName1 == null || qName2 == null) {
            return false;
        }
        if (!qName1.getNamespaceURI().equals(qName2.getNamespaceURI())) {
            return false;
        }
        if (!qName1.getLocalPart().equals(qName2.getLocalPart())) {
            return false;
        }
        return true;
    }

    /**
     * Scans the global elements of every schema and keeps those whose schema type is this very
     * instance (identity, not equals). They are returned as QName strings such as "{urn:a}Order",
     * sorted case-insensitively.
     */
    public static List<String> getElementNames(XmlSchemaComplexType complexType, XmlSchemaCollection schemas) {
        List<String> result = new ArrayList<String>();
        for (XmlSchema schema : schemas.getXmlSchemas()) {
            for (Iterator<?> iterator = schema.getElements().getValues(); iterator.hasNext();) {
                Object obj = iterator.next();
                if (obj instanceof XmlSchemaElement) {
                    XmlSchemaElement element = (XmlSchemaElement) obj;
                    if (complexType == XsdHelper.getSchemaType(element, schemas)) {
                        result.add(element.getQName().toString());
                    }
                }
            }
        }
        Collections.sort(result, String.CASE_INSENSITIVE_ORDER);
        return result;
    }

    /**
     * Strips a trailing complex-type or element suffix, then resolves the first segment as a
     * global type, falling back to a global element. A single segment returns that type or
     * element, or null if neither exists. Longer paths continue from its complex type through
     * XmlSchemaObjectProvider with the remaining segments.
     */
    public static XmlSchemaObject getClassMappedObject(String mappingName, XmlSchemaCollection schemas) {
        if (StringUtils.isBlank(mappingName)) {
            return null;
        }
        mappingName = StringUtils.removeEnd(mappingName, XsdObjectType.COMPLEX_TYPE.suffix);
        mappingName = StringUtils.removeEnd(mappingName, XsdObjectType.ELEMENT.suffix);
        List<QName> qNames = getQNames(mappingName);
        XmlSchemaComplexType complexType = (XmlSchemaComplexType) schemas.getTypeByQName(qNames.get(0));
        if (complexType == null) {
            XmlSchemaElement element = schemas.getElementByQName(qNames.get(0));
            if (qNames.size() == 1) {
                return element;
            }
            complexType = XsdHelper.getComplextType(element, schemas);
        } else if (qNames.size() == 1) {
            return complexType;
        }
        XmlSchemaObjectProvider xmlSchemaObjProvider = new XmlSchemaObjectProvider(schemas);
        return xmlSchemaObjProvider.getXmlSchemaObject(complexType, qNames.subList(1, qNames.size()));
    }

    /**
     * Splits a mapping name into qualified names after dropping the bracketed suffix. Blank input
     * gives a new empty list; otherwise the result is unmodifiable.
     */
    public static List<QName> getQNames(String mappingName) {
        List<QName> qNames = new ArrayList<QName>();
        if (StringUtils.isBlank(mappingName)) {
            return qNames;
        }
        if (mappingName.endsWith("]")) {
            mappingName = StringUtils.substringBeforeLast(mappingName, "[");
        }
        // a leading "{namespace}" may itself contain '/', so search after its closing brace
        int sepIndex;
        if (mappingName.startsWith("{")) {
            sepIndex = mappingName.indexOf("/", mappingName.indexOf('}'));
        } else {
            sepIndex = mappingName.indexOf('/');
        }
        if (sepIndex != -1) {
            while (sepIndex != -1) {
                qNames.add(QName.valueOf(mappingName.substring(0, sepIndex)));
                mappingName = mappingName.substring(sepIndex + 1);
                if (mappingName.startsWith("{")) {
                    sepIndex = mappingName.indexOf("/", mappingName.indexOf('}'));
                } else {
                    sepIndex = mappingName.indexOf('/');
                }
            }
            // The text after the last separator is the final segment; with no separator, the whole
            // name is the only segment.
            qNames.add(QName.valueOf(mappingName));
        } else {
            qNames.add(QName.valueOf(mappingName));
        }
        return Collections.unmodifiableList(qNames);
    }

    /**
     * Parses only from the last '{' once the suffix is removed, so
     * "{urn:a}Order/{urn:b}Line[Element]" gives {urn:b}Line. With no '{', the whole remaining
     * string is parsed.
     */
    public static QName getQName(String mappingName) {
        if (StringUtils.isBlank(mappingName)) {
            return null;
        }
        mappingName = XsdObjectType.removeSuffix(mappingName);
        int bracketIndex = mappingName.lastIndexOf("{");
        if (bracketIndex == -1) {
            return QName.valueOf(mappingName);
        }
        return QName.valueOf(mappingName.substring(bracketIndex));
    }

    /**
     * Resolves the mapping name relative to the complex type through XmlSchemaObjectProvider and
     * returns the path's last segment, or null when no path is found.
     */
    public static XmlSchemaObject getXmlSchemaObject(XmlSchemaComplexType complexType, String mappingName,
            XmlSchemaCollection schemas) {
        XmlSchemaObjectProvider xmlSchemaObjProvider = new XmlSchemaObjectProvider(schemas);
        XsdPath xsdPath = xmlSchemaObjProvider.getXsdPath(complexType, mappingName);
        return xsdPath != null ? xsdPath.lastSegment : null;
    }

    /**
     * Schema type of the object that getXmlSchemaObject resolves, as XsdHelper.getSchemaType gives
     * it.
     */
    public static XmlSchemaType getXmlSchemaType(XmlSchemaComplexType complexType, String mappingName,
            XmlSchemaCollection schemas) {
        return XsdHelper
                .getSchemaType(getXmlSchemaObject(complexType, mappingName, schemas), schemas);
    }
}
