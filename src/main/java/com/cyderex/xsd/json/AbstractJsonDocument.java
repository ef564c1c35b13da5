package com.cyderex.xsd.json;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaElement;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaType;
import com.cyderex.xsd.FakeXmlSchemaElement;
import com.cyderex.xsd.XsdHelper;
import com.cyderex.xsd.documents.DocumentNode;
import com.cyderex.xsd.documents.DocumentNodes;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * The Class AbstractJsonDocument.
 */
abstract class AbstractJsonDocument extends AbstractSchemaAwareJsonDocument {

  /** The root element. */
  protected final XmlSchemaElement rootXmlSchemaElement;

  /** The nodeMap. */
  private final Map<String, DocumentNode> nodeMap;

  /** The nodes. */
  private final List<DocumentNode> nodes;

  /**
   * Instantiates a new base json document.
   *
   * @param rootXmlSchemaElement the root element
   * @param schemas the schemas
   * @param modeReader mode reader
   */
  AbstractJsonDocument(
      XmlSchemaElement rootXmlSchemaElement,
      XmlSchemaCollection schemas,
      boolean modeReader) {
    // The superclass gets the schemas before the null check below, because the super call must
    // come first.
    super(schemas);

    // Check arguments
    if (rootXmlSchemaElement == null) {
      throw new IllegalArgumentException("Invalid null XML schema element");
    }

    if (schemas == null) {
      throw new IllegalArgumentException("Invalid null XML schema collection1");
    }

    // Initialize this document
    this.rootXmlSchemaElement = rootXmlSchemaElement;

    // Update internal indexes
    final DocumentNodes documentNodes = new DocumentNodes(this.rootXmlSchemaElement, schemas);
    // Reader mode uses output nodes, which include fixed-value attributes. Writer mode uses input
    // nodes, which skip them.
    nodes = modeReader ? documentNodes.getOutputNodes() : documentNodes.getInputNodes();
    Map<String, DocumentNode> tempNodeMap = new HashMap<String, DocumentNode>();
    for (DocumentNode node : nodes) {
      // If two nodes share an id, the later one in the list replaces the earlier one in the map.
      tempNodeMap.put(node.getId(), node);
    }
    nodeMap = Collections.unmodifiableMap(tempNodeMap);
  }

  /**
   * Instantiates a new json document.
   *
   * @param rootQName the root qualified name (optional)
   * @param type the root element XML schema target type
   * @param schemas the current XML schema collection
   * @param modeReader if true, document is used for reading operation (output mode)
   */
  public AbstractJsonDocument(
      QName rootQName,
      XmlSchemaType type,
      XmlSchemaCollection schemas,
      boolean modeReader) {
    super(schemas);

    // Check arguments
    if (type == null) {
      throw new IllegalArgumentException("Invalid null XML schema complex-type");
    }

    if (schemas == null) {
      throw new IllegalArgumentException("Invalid null XML schema collection1");
    }

    if (rootQName == null) {
      // Without a given name, the root takes the type's name with no namespace or prefix.
      rootQName = new QName(XsdHelper.getName(type));
    }

    // Initialize XML schema element
    rootXmlSchemaElement = new FakeXmlSchemaElement(rootQName.getPrefix(), rootQName.getLocalPart(),
        rootQName.getNamespaceURI(), type);

    // Update internal indexes
    final DocumentNodes documentNodes = new DocumentNodes(rootXmlSchemaElement, schemas);
    nodes = modeReader ? documentNodes.getOutputNodes() : documentNodes.getInputNodes();
    Map<String, DocumentNode> tempNodeMap = new HashMap<String, DocumentNode>();
    for (DocumentNode node : nodes) {
      tempNodeMap.put(node.getId(), node);
    }
    nodeMap = Collections.unmodifiableMap(tempNodeMap);
  }

  /**
   * Gets all underlying document nodes.
   *
   * @return all underlying document nodes
   */
  public List<DocumentNode> getNodes() {
    // This list is the read-only list built by DocumentNodes.
    return nodes;
  }

  /**
   * Gets the node corresponding to the given ID.
   *
   * @param nodeId given ID to search for
   * @return the node corresponding to the given ID
   */
  public DocumentNode getNode(String nodeId) {
    // An id that is not in the map gives null.
    return nodeMap.get(nodeId);
  }

}
