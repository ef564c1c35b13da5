package com.cyderex.xsd;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaAttribute;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaComplexType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaElement;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaType;

import java.util.Iterator;
import java.util.List;

/**
 * This class describes a "path" in the object hierarchy of the XSD schema:
 * the containing elements, the final schema object and its resolved type.
 * 
 * The ID of the object is built from the names of the path segments separated
 * by dollars.
 */
public final class ObjectInfo
{

    /**
     * The structure with actual path.
     */
    private final XsdPath path;

    /**
     * Resolved once at construction. When it is null, isComplex and isBinaryType return false.
     */
    private final XmlSchemaType type;

    private final XmlSchemaCollection schemas;

    public ObjectInfo(XsdPath path, XmlSchemaCollection schemas)
    {

        this.path = path;

        this.schemas = schemas;

        // path and schemas must be assigned first, because the type is resolved from the last
        // segment against this collection.
        type = XsdHelper.getSchemaType(this.path.lastSegment, schemas);
    }

    /**
     * The ID of the component: the names of the parent containers and of
     * {@link #getXmlSchemaObject()}, separated by dollars.
     * 
     * @return the ID of the element
     */
    public String getId()
    {
        // With no parents the ID is just the object's name. Parents order and item with the field
        // qty give "order$item$qty".
        if (path.parentSegments.isEmpty())
        {
            return XsdHelper.getName(path.lastSegment);
        }

        // Build an ID that uniquely represent this field into the XSD tree.
        StringBuilder sb = new StringBuilder();

        // Parent names are joined in the list's order.
        for (XmlSchemaObject container : path.parentSegments)
        {
            // the parent attribute part
            sb.append(XsdHelper.getName(container)).append('$');
        }

        // The local part of the attribute
        sb.append(XsdHelper.getName(path.lastSegment));

        return sb.toString();
    }

    public XmlSchemaObject getXmlSchemaObject()
    {
        return path.lastSegment;
    }

    public XmlSchemaType getXmlSchemaType()
    {
        return type;
    }

    /**
     * Returns the containing elements for the {@link #getXmlSchemaObject()}
     * element.
     * 
     * @return the real list of parentElements.
     */
    public List<XmlSchemaElement> getParentContainers()
    {
        // Returns the path's list itself. No copy is made here.
        return this.path.parentSegments;
    }

    /**
     * Returns the segments of the path used to identify the actual field.
     * 
     * @return the path.
     */
    public List<XmlSchemaObject> getPath()
    {
        return this.path.segments;
    }

    /**
     * Returns the schema collection used to resolve the types.
     * 
     * @return the schemas collection
     */
    public XmlSchemaCollection getSchemas()
    {
        return schemas;
    }

    /**
     * A shortcut to compare if the local schema object is max cardinality many:
     * 
     * @return true if is max card many.
     */
    public boolean isMaxCardMany()
    {
        if (path.lastSegment instanceof XmlSchemaElement)
        {
            XmlSchemaElement element = (XmlSchemaElement) path.lastSegment;
            // Only elements can be many. Attributes and other objects always give false.
            if (element.getMaxOccurs() > 1)
                return true;
        }
        return false;
    }

    /**
     * Returns true if the actual element is complex.
     * 
     * @return true if is a {@link XmlSchemaComplexType}. In case the type is
     *         unset, will return false.
     */
    public boolean isComplex()
    {
        return type instanceof XmlSchemaComplexType;
    }

    public boolean isAttribute()
    {
        return path.lastSegment instanceof XmlSchemaAttribute;
    }

    public boolean isBinaryType()
    {
        // Only simple types resolve to an XSD base type. Complex and null types are never binary.
        if (type instanceof XmlSchemaSimpleType)
        {
            XsdBaseType baseType = XsdBaseType.get(
                    (XmlSchemaSimpleType) type, schemas);
            if (XsdBaseType.BASE64BINARY.equals(baseType)
                    || XsdBaseType.HEXBINARY.equals(baseType))
                return true;
        }
        return false;
    }

    /**
     * Tells if the object is mandatory: all containing elements and the object
     * itself must be required.
     * 
     * @return true if mandatory
     */
    public boolean isMandatory()
    {

        for (XmlSchemaObject container : path.parentSegments)
        {
            // Parents that are not elements are skipped and do not affect the result.
            if (!(container instanceof XmlSchemaElement))
                continue;

            XmlSchemaElement element = (XmlSchemaElement) container;

            // Check occurences: minOccurs==0 it's not mandatory
            if (element.getMinOccurs() <= 0)
                return false;
        }

        // At this point every element parent has a minOccurs of at least 1.
        if (path.lastSegment instanceof XmlSchemaElement)
        {
            XmlSchemaElement element = (XmlSchemaElement) path.lastSegment;
            if (element.getMinOccurs() > 0)
                return true;
        }

        else if (path.lastSegment instanceof XmlSchemaAttribute)
        {
            // Compares the use value as text. An attribute whose use is optional or none is not
            // mandatory.
            XmlSchemaAttribute attribute = (XmlSchemaAttribute) path.lastSegment;

            // REQUIRED the value is mandatory
            return attribute.getUse().getValue().equals("required");
        }

        // Objects that are neither elements nor attributes are never mandatory.
        return false;
    }

    /**
     * Tells if any segment of the path, other than one named as this object,
     * has max cardinality many.
     * 
     * @return true if indexed
     */
    public boolean isParentIndexed()
    {
        // Segments are compared by name. Any segment named like the last one, including the last
        // segment itself, is ignored even if it is a different object.
        for (XmlSchemaObject obj : this.getPath())
        {
            if (XsdHelper.isCardMany(obj)
                    && !XsdHelper.getName(obj).equals(
                            XsdHelper.getName(getXmlSchemaObject())))
                return true;
        }
        return false;
    }
}
