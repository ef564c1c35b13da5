package com.cyderex.xsd;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaAttribute;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaComplexContent;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaComplexContentExtension;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaComplexType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaElement;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaGroupBase;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObjectCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaParticle;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaType;
import com.cyderex.xsd.mapping.XsdMapping;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.namespace.QName;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * This class provides methods to access schema objects by mapping name.
 */
public class XmlSchemaObjectProvider {
    private final XmlSchemaCollection schemas;

    /**
     * Constructor
     * @param schemas the collection of schemas to search in
     */
    public XmlSchemaObjectProvider(XmlSchemaCollection schemas) {
        this.schemas = schemas;
    }

    public XmlSchemaCollection getSchemas() {
        return schemas;
    }

    public XmlSchemaType getTypeByQName(String qName) {
        return schemas.getTypeByQName(QName.valueOf(qName));
    }

    public XmlSchemaElement getElementByQName(String qName) {
        return schemas.getElementByQName(QName.valueOf(qName));
    }

    /**
     * It returns the last schema object pointed by the mapping name
     * @param mappingName the mapping name
     * @return the last schema object pointed by the mapping name, null if not found
     */
    public XmlSchemaObject getXmlSchemaObject(String mappingName) {
        if(StringUtils.isBlank(mappingName)) {
            return null;
        }

        List<QName> pathNames = XsdMapping.getQNames(mappingName);

        if(pathNames==null || pathNames.isEmpty()) {
            return null;
        }

        // The first name is tried as a global element before a global type, so an element wins
        // when both share the name.
        XmlSchemaObject xmlSchemaObject = schemas.getElementByQName(pathNames.get(0));
        if(xmlSchemaObject==null) {
            xmlSchemaObject = schemas.getTypeByQName(pathNames.get(0));
        }

        // With a single name the global element or type itself is returned. This overload can
        // therefore yield a type, while the path overload returns only elements or attributes.
        if(pathNames.size()>1 && xmlSchemaObject!=null) {
            return getXmlSchemaObject(xmlSchemaObject, pathNames.subList(1, pathNames.size()));
        }

        return xmlSchemaObject;
    }

    /**
     * It returns the last schema object pointed by the pathNames list
     * @param topLevelObject the schema entry point
     * @param qNames the list of path names
     * @return the last schema object pointed by the path names
     */
    public XmlSchemaObject getXmlSchemaObject(XmlSchemaObject topLevelObject, List<QName> qNames) {
        XmlSchemaObject lastObjectInPath = topLevelObject;
        AtomicBoolean maxCard = new AtomicBoolean(false);
        // Each step searches inside the object matched by the previous one. An element is searched
        // through its resolved type.
        for (QName qName : qNames) {
            lastObjectInPath = findObject(lastObjectInPath, qName, maxCard);
        }

        // A path that ends on a type resolves to null.
        if (lastObjectInPath instanceof XmlSchemaElement) {
            return lastObjectInPath;
        } else if (lastObjectInPath instanceof XmlSchemaAttribute) {
            return lastObjectInPath;
        }
        return null;
    }

    /**
     * Returns true if the last schema object pointed by the mapping name has more than
     * one cardinality, i.e. there is at least one schema object in the path that has
     * the max cardinality > 1.
     * @param topLevelObject schema entry point
     * @param mappingName the mapping name
     * @return true if the last schema object pointed by the mapping name has more than
     * one cardinality
     */
    public boolean isCardMany(XmlSchemaObject topLevelObject, String mappingName) {
        XmlSchemaObject lastObjectInPath = topLevelObject;
        AtomicBoolean maxCard = new AtomicBoolean(false);
        // Unlike getXmlSchemaObject(String), a blank mapping name is not screened first.
        for (QName qName : XsdMapping.getQNames(mappingName)) {
            lastObjectInPath = findObject(lastObjectInPath, qName, maxCard);
            // findObject records the cardinality of the objects it searches from and the groups it
            // walks, but not of the object it returns. The matched object's own cardinality is
            // added here, so a repeating last step counts.
            maxCard.set(maxCard.get() || XsdHelper.isCardMany(lastObjectInPath));
        }
        return maxCard.get();
    }

    /**
     * Returns the object tree pointed by the mapping name
     * @param topLevelObject schema entry point
     * @param mappingName the mapping name
     * @return the object tree pointed by the mapping name
     */
    public XsdPath getXsdPath(XmlSchemaObject topLevelObject, String mappingName) {
        
        List<QName> pathNames = XsdMapping.getQNames(mappingName);

        List<XmlSchemaObject> path = new ArrayList<XmlSchemaObject>();
        XmlSchemaObject lastObjectInPath = topLevelObject;
        AtomicBoolean maxCard = new AtomicBoolean(false);
        for (QName qName : pathNames) {
            XmlSchemaObject xmlSchemaObject = findObject(lastObjectInPath, qName, maxCard);
            // Every step must resolve: one miss fails the whole path rather than returning a
            // partial one.
            if (xmlSchemaObject == null) {
                throw new InvalidParameterException("Unable to mapping name '" + mappingName + "' starting from top level object " + XsdHelper.getQName(topLevelObject));
            }

            XmlSchemaType type = XsdHelper.getSchemaType(xmlSchemaObject, schemas);
            // Only a complex type becomes the next search scope. After a simple-typed element or
            // an attribute, the next name is looked up in the same parent as before.
            if (type instanceof XmlSchemaComplexType) {
                lastObjectInPath = type;
            }

            path.add(xmlSchemaObject);
        }
        // One entry per name, in path order.
        return new XsdPath(path.toArray(new XmlSchemaObject[0]));
    }

    private XmlSchemaObject findObject(XmlSchemaObject object, QName name, AtomicBoolean cardMany) {
        cardMany.set(cardMany.get() || XsdHelper.isCardMany(object));
        if (object instanceof XmlSchemaComplexType) {
            XmlSchemaComplexType complexType = (XmlSchemaComplexType) object;

            XmlSchemaParticle particle = complexType.getParticle();
            XmlSchemaObjectCollection attributes = complexType.getAttributes();
            // A type with no direct particle but a complex-content extension searches the
            // extension's own particle first, then the base type, then the extension's attributes.
            if(particle==null && complexType.getContentModel() instanceof XmlSchemaComplexContent) {
                XmlSchemaComplexContent complexContent = (XmlSchemaComplexContent) complexType.getContentModel();
                if(complexContent.getContent() instanceof XmlSchemaComplexContentExtension) {
                    XmlSchemaComplexContentExtension ext = (XmlSchemaComplexContentExtension) complexContent.getContent();
                    if(ext.getParticle() instanceof XmlSchemaGroupBase) {
                        XmlSchemaObject result = findObject((XmlSchemaGroupBase)ext.getParticle(), name, cardMany);
                        if(result!=null) {
                            return result;
                        }
                    }
                    XmlSchemaObject result = findObject(XsdHelper.getExtendedType(complexType, schemas), name, cardMany);
                    if(result!=null) {
                        return result;
                    }
                    attributes = ext.getAttributes();
                }
            }else if (particle instanceof XmlSchemaGroupBase) {
                XmlSchemaObject result = findObject((XmlSchemaGroupBase)particle, name, cardMany);
                if(result!=null) {
                    return result;
                }
            }

            Iterator<?> iterator = attributes.getIterator();
            while(iterator.hasNext()) {
                XmlSchemaAttribute xmlSchemaAttribute = (XmlSchemaAttribute) iterator.next();
                QName attrQName = XsdHelper.getQName(xmlSchemaAttribute);
                // A blank namespace in the requested name matches any namespace. Otherwise
                // namespace and local part must both match.
                if (attrQName!=null && (StringUtils.isBlank(name.getNamespaceURI()) || ObjectUtils.equals(attrQName.getNamespaceURI(), name.getNamespaceURI())) && attrQName.getLocalPart().equals(name.getLocalPart())) {
                    return xmlSchemaAttribute;
                }
            }

        } else if (object instanceof XmlSchemaElement) {
            XmlSchemaType type = XsdHelper.getSchemaType(object, schemas);
            if (type instanceof XmlSchemaComplexType) {
                return findObject(type, name, cardMany);
            }else if (type instanceof  XmlSchemaSimpleType) {
                // An element with a simple type has no children, so it can only match its own
                // name. Repeating the last name of a path therefore resolves to the same element
                // again.
                QName elemQName = XsdHelper.getQName(object);
                if ((StringUtils.isBlank(name.getNamespaceURI()) || ObjectUtils.equals(elemQName.getNamespaceURI(), name.getNamespaceURI())) && elemQName.getLocalPart().equals(name.getLocalPart())) {
                    return object;
                }
            }
        }

        return null;
    }

    private XmlSchemaObject findObject(XmlSchemaGroupBase groupBase, QName qName, AtomicBoolean cardMany) {
        cardMany.set(cardMany.get() || XsdHelper.isCardMany(groupBase));

        // Depth-first in declaration order: the first match at any nesting of groups or inline
        // complex types wins over later siblings.
        Iterator<?> iterator = groupBase.getItems().getIterator();
        while (iterator.hasNext()) {
            XmlSchemaObject object = (XmlSchemaObject) iterator.next();
            XmlSchemaObject xmlSchemaObject = null;
            if (object instanceof XmlSchemaElement) {
                QName elemQName = XsdHelper.getQName(object);
                // Elements are matched by name only and not descended into, so a name two levels
                // deep needs its own path step.
                if (elemQName!=null && (StringUtils.isBlank(qName.getNamespaceURI()) || ObjectUtils.equals(elemQName.getNamespaceURI(), qName.getNamespaceURI())) && elemQName.getLocalPart().equals(qName.getLocalPart())) {
                    xmlSchemaObject = object;
                }
            } else if (object instanceof XmlSchemaComplexType) {
                xmlSchemaObject = findObject(object, qName, cardMany);
            } else if (object instanceof XmlSchemaGroupBase) {
                xmlSchemaObject = findObject((XmlSchemaGroupBase) object, qName, cardMany);
            }
            if (xmlSchemaObject != null) {
                return xmlSchemaObject;
            }
        }
        return null;
    }

    
}
