package com.cyderex.xsd.documents;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaAttribute;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaType;
import com.cyderex.xsd.ObjectInfo;
import com.cyderex.xsd.XsdBaseType;
import com.cyderex.xsd.XsdHelper;
import com.cyderex.xsd.XsdPath;

import org.apache.commons.lang.StringUtils;

/**
 * The Class DocumentNode.
 */
public final class DocumentNode {

  /** The info. */
  private final ObjectInfo info;

  /**
   * Instantiates a new document node.
   *
   * @param path XSD path to wrap
   * @param schemas the schemas
   */
  DocumentNode(XsdPath path, XmlSchemaCollection schemas) {
    // Check arguments
    if (path == null || path.segments.isEmpty()) {
      // A node needs at least one path segment. A null or empty path is rejected before any
      // ObjectInfo is built.
      throw new IllegalArgumentException("Invalid XSD path " + path);
    }

    this.info = new ObjectInfo(path, schemas);
  }

  /**
   * Gets the id.
   *
   * @return the id
   */
  public final String getId() {
    return info.getId();
  }

  /**
   * Gets the label.
   *
   * @param checkIfMany If true, when constructing the label, "[array]" will be added.
   * @return the label
   */
  public String getLabel(boolean checkIfMany) {
    final StringBuilder text = new StringBuilder();
    // Compute core path
    for (final XmlSchemaObject schemaObject : info.getPath()) {
      // Each path segment is written as "/" plus its name, and attribute segments also get "@".
      // For example, root "order", element "item" and attribute "id" give "/order/item/@id".
      text.append('/');
      if (schemaObject instanceof XmlSchemaAttribute) {
        text.append('@');
      }
      text.append(XsdHelper.getName(schemaObject));
    }
    // Append suffix
    if (info.isMaxCardMany() || checkIfMany) {
      text.append(" [array]");
    }

    // Only the first leading slash is removed, so "/order/item/@id" becomes "order/item/@id".
    return StringUtils.removeStart(text.toString(), "/");
  }

  /**
   * Gets the label.
   *
   * @return the label
   */
  public String getLabel() {
    return getLabel(false);
  }

  /**
   * @return the info
   */
  public ObjectInfo getInfo() {
    return info;
  }

  /**
   * Checks if is max card many.
   *
   * @return true, if is max card many
   */
  public boolean isMaxCardMany() {
    return info.isMaxCardMany();
  }

  /**
   * Checks whether parent is indexed.
   *
   * @return true, if is parent indexed
   */
  public boolean isParentIndexed() {
    return info.isParentIndexed();
  }

  /**
   * Checks if is complex.
   *
   * @return true, if is complex
   */
  public boolean isComplex() {
    return info.isComplex();
  }

  /**
   * Gets the type.
   *
   * @return the type
   */
  public XsdBaseType getType() {
    // Get schema type
    final XmlSchemaType schemaType = info.getXmlSchemaType();
    // Compute XML built-in type
    return schemaType instanceof XmlSchemaSimpleType
        ? XsdBaseType.get((XmlSchemaSimpleType) schemaType, info.getSchemas())
        : XsdBaseType.ANYTYPE;
  }

  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    // Compute string
    final StringBuilder text = new StringBuilder();
    // This label is built without the forced suffix. The path below keeps its leading slash,
    // unlike the label.
    text.append(getLabel());
    text.append("{\n   id: ");
    text.append(getId());
    text.append("\n   complex: ");
    text.append(isComplex());
    text.append("\n   maxCardMany: ");
    text.append(isMaxCardMany());
    text.append("\n   path: ");
    // Compute path
    for (final XmlSchemaObject schemaObject : info.getPath()) {
      text.append('/');
      if (schemaObject instanceof XmlSchemaAttribute) {
        text.append('@');
      }
      text.append(XsdHelper.getName(schemaObject));
    }
    text.append("\n}");
    // Return computed text
    return text.toString();
  }

}
