package com.cyderex.xsd.documents;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaAttribute;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaComplexContent;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaComplexContentExtension;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaComplexType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaElement;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaGroupBase;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaParticle;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaType;
import com.cyderex.xsd.XsdHelper;
import com.cyderex.xsd.XsdPath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

/**
 * The Class DocumentNodes.
 */
public final class DocumentNodes {

  /** The root. */
  private final XmlSchemaElement rootXmlSchemaElement;

  /**  The schemas. */
  private final XmlSchemaCollection schemas;

  /**
   * Instantiates a new document nodes.
   *
   * @param rootXmlSchemaElement the root
   * @param schemas the schemas
   */
  public DocumentNodes(XmlSchemaElement rootXmlSchemaElement, XmlSchemaCollection schemas) {
    // Store arguments
    this.rootXmlSchemaElement = rootXmlSchemaElement;
    this.schemas = schemas;
  }

  /**
   * Gets the "input nodes" describing underlying input document.
   *
   * @return the "input nodes" describing underlying input document
   */
  public List<DocumentNode> getInputNodes() {
    return getNodes(false);
  }

  /**
   * Gets the "output nodes" describing underlying output document.
   *
   * @return the "output nodes" describing underlying output document
   */
  public List<DocumentNode> getOutputNodes() {
    return getNodes(true);
  }

  /**
   * Gets input or output nodes describing underlying document.
   * @param mode I/O mode: true for output, false for input.
   *
   * @return the input or output nodes describing underlying document.
   */
  private List<DocumentNode> getNodes(boolean mode) {
    // Initialize stack
    final Stack<XmlSchemaObject> path = new Stack<XmlSchemaObject>();
    // The root goes on the stack first, so every node path built below starts with the root
    // element.
    path.push(rootXmlSchemaElement);

    // Get complex type
    XmlSchemaComplexType complexType = XsdHelper.getComplextType(rootXmlSchemaElement, schemas);
    // A null complex type (a root without complex content) gives an empty child list, so only the
    // root node is returned.
    final List<DocumentNode> tempNodes = computeNodes(complexType, path, mode);

    final XsdPath xsdPath = new XsdPath(rootXmlSchemaElement);
    // The root node is inserted at index 0 after its descendants are computed. The order is the
    // root, then descendants depth-first in schema order.
    tempNodes.add(0, new DocumentNode(xsdPath, schemas));

    // Callers receive a read-only list.
    return Collections.unmodifiableList(tempNodes);
  }

  /**
   * Compute nodes.
   *
   * @param complexType the complex type
   * @param path the current path
   * @param mode I/O mode
   * @return the nodes
   */
  private List<DocumentNode> computeNodes(XmlSchemaComplexType complexType,
      Stack<XmlSchemaObject> path, boolean mode) {
    final List<DocumentNode> result = new ArrayList<DocumentNode>();
    // Compute result
    if (complexType != null) {
      // Get group type
      XmlSchemaParticle rootGroupType = complexType.getParticle();

      // Check for extension
      if (rootGroupType == null
          && complexType.getContentModel() instanceof XmlSchemaComplexContent) {
        // Complex-content extension is examined only when the type has no direct particle.
        final XmlSchemaComplexContent complexContent =
            (XmlSchemaComplexContent) complexType.getContentModel();
        if (complexContent.getContent() instanceof XmlSchemaComplexContentExtension) {
          // Get extension
          final XmlSchemaComplexContentExtension complexContentExtension =
              (XmlSchemaComplexContentExtension) complexContent.getContent();

          // Compute base type
          final XmlSchemaType baseTypeRef =
              schemas.getTypeByQName(complexContentExtension.getBaseTypeName());
          // Base-type nodes are added before the extension's own nodes. Because this recurses, a
          // chain of extensions lists the outermost base first. A base type that is missing or not
          // complex adds nothing.
          if (baseTypeRef instanceof XmlSchemaComplexType) {

            // Compute base extension  block list
            // Add base extension blocks at the beginning
            result.addAll(computeNodes((XmlSchemaComplexType) baseTypeRef, path, mode));
          }

          // Update ref
          rootGroupType = complexContentExtension.getParticle();
        }
      }

      // Process group type
      if (rootGroupType instanceof XmlSchemaGroupBase) {
        // Element nodes from the content group come before the type's attribute nodes.
        result.addAll(computeNodes((XmlSchemaGroupBase) rootGroupType, path, mode));
      }

      // Process attributes
      // NOTE: fixed-value attributes are skipped in input mode.
      Iterator<?> iterator = complexType.getAttributes().getIterator();
      while (iterator.hasNext()) {
        XmlSchemaAttribute schemaAttribute = (XmlSchemaAttribute) iterator.next();
        // In output mode, every attribute is listed, including fixed ones.
        if (schemaAttribute.getFixedValue() == null || mode) {
          // The attribute is pushed only while its path snapshot is taken. It is popped right
          // after, so the next sibling sees the parent path unchanged.
          path.push(schemaAttribute);

          // Create node
          final XsdPath schemaPath = new XsdPath(path.toArray(new XmlSchemaObject[0]));
          result.add(new DocumentNode(schemaPath, schemas));

          // POP
          path.pop();
        }
      }
    }
    return result;
  }

  /**
   * Compute nodes.
   *
   * @param groupBase the group base
   * @param path the current path
   * @param mode I/O mode: true for output, false for input.
   * @return the nodes
   */
  private List<DocumentNode> computeNodes(XmlSchemaGroupBase groupBase,
      Stack<XmlSchemaObject> path, boolean mode) {
    final List<DocumentNode> result = new ArrayList<DocumentNode>();

    // Process block children
    final Iterator<?> iterator = groupBase.getItems().getIterator();
    while (iterator.hasNext()) {
      final XmlSchemaObject schemaObject = (XmlSchemaObject) iterator.next();
      // Only elements become nodes. Nested groups are flattened through recursion and never appear
      // in a path, and any other item is ignored. An element rejected by the cardinality check
      // gets no node and no children.
      if (schemaObject instanceof XmlSchemaElement && mustBeExpanded(path, schemaObject)) {
        // Check for loop
        final boolean loopDetected = detectLoop(path, schemaObject);

        // Process current schema element
        path.push(schemaObject);

        // Create node
        final XsdPath schemaPath = new XsdPath(path.toArray(new XmlSchemaObject[0]));
        result.add(new DocumentNode(schemaPath, schemas));

        // Check complex type
        final XmlSchemaComplexType complexType = XsdHelper.getComplextType(schemaObject, schemas);
        // The element's own node is still emitted. Its children are expanded only for a complex
        // type with no loop, which keeps recursive types finite.
        if (complexType != null && mustBeExpanded(path, schemaObject) && !loopDetected) {
          // Compute nodes for children of expanded blocks only
          result.addAll(computeNodes(complexType, path, mode));
        }

        // POP
        path.pop();
      } else if (schemaObject instanceof XmlSchemaGroupBase) {
        // Recurse on inner groups
        result.addAll(computeNodes((XmlSchemaGroupBase) schemaObject, path, mode));
      }
    }

    return result;
  }

  /**
   * Checks if is expandable.
   *
   * @param path path
   * @param schemaObject the schema object
   * @return true, if is expandable
   */
  private boolean mustBeExpanded(Stack<XmlSchemaObject> path, XmlSchemaObject schemaObject) {
    // Check for a differently named many-cardinality object already on the path
    for (final XmlSchemaObject object : path) {
      // An element is refused if it and any path entry, the root included, are both
      // many-cardinality with different names. For example, under a repeating "items", a repeating
      // "tag" is skipped. A repeating element of the same name is allowed.
      if (XsdHelper.isCardMany(object) && XsdHelper.isCardMany(schemaObject)
          && !XsdHelper.getName(object).equals(XsdHelper.getName(schemaObject))) {
        return false;
      }
    }

    // Ok
    return true;
  }

  /**
   * Detect loop.
   *
   * @param path the path
   * @param schemaObject the schema object
   * @return true, if loop is detected
   */
  private boolean detectLoop(Stack<XmlSchemaObject> path, XmlSchemaObject schemaObject) {
    // For all path components
    for (final XmlSchemaObject object : path) {
      // This is an identity comparison. Only the very same schema object on the path counts as a
      // loop, not an equal or same-named one.
      if (object == schemaObject) {
        return true;
      }
    }
    // Ok, no loop detected
    return false;
  }

}
