package com.cyderex.xsd.xml;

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
 * A abstraction of an XML document that exposes all the document nodes. The
 * class permits to build a field 'path' for every node allowing the user to set
 * or get whatever value of document node.
 * <p>
 * Such document is created inspecting a xml schema element or starting from the
 * root-name and an xml schema complex-type.
 * 
 * @see XmlDocumentReader
 * @see XmlDocumentBuilder
 * 
 */
abstract class AbstractXmlDocument extends AbstractSchemaAwareXmlDocument {
  /**
   * Either the element given to the constructor or a synthetic element wrapping the root type. It
   * is set once and is the starting point for node discovery.
   */
  @SuppressWarnings("hiding")
  protected final XmlSchemaElement rootXmlSchemaElement;

  /**
   * Maps node id to node. It is built once in the constructor and wrapped read-only, so callers
   * cannot change the lookup.
   */
  private final Map<String, DocumentNode> nodeMap;
  /**
   * Holds either output nodes or input nodes, never both, in the order DocumentNodes returns them.
   */
  private final List<DocumentNode> nodes;

  /**
   * Initializes an instance of this class as the result of an XSD inspection.
   * 
   * @param rootXmlSchemaElement
   *          The input root xml schema element to be analyzed and exposed by
   *          this class.
   * @param schemas
   *          The input collection of XSD schemas belonging to the analyzed
   *          root XML schema element.
   * @param outputOnly
   *          If <tt>true</tt>, only <i>output</i> nodes will be taken
   *          into account, otherwise only <i>input</i> nodes.
   * @throws IllegalArgumentException
   *           If <tt>rootXmlSchemaElement</tt> or <tt>schemas</tt> are
   *           <tt>null</tt>.
   */
  AbstractXmlDocument(XmlSchemaElement rootXmlSchemaElement,
      XmlSchemaCollection schemas, boolean outputOnly) {
    super(schemas);
    if (rootXmlSchemaElement == null) {
      throw new IllegalArgumentException("Invalid null XML schema element");
    }
    if (schemas == null) {
      throw new IllegalArgumentException("Invalid null XML schema collection1");
    }
    this.rootXmlSchemaElement = rootXmlSchemaElement;
    DocumentNodes documentNodes = new DocumentNodes(
        this.rootXmlSchemaElement, schemas);
    // The flag picks which half of the inspection this document exposes. The builder uses input
    // nodes and the reader uses output nodes.
    this.nodes = outputOnly ? documentNodes.getOutputNodes() : documentNodes
        .getInputNodes();

    Map<String, DocumentNode> tempNodeMap = new HashMap<String, DocumentNode>();
    for (DocumentNode node : this.nodes) {
      // A duplicate id overwrites the earlier entry, so getNode finds only the last node with that
      // id.
      tempNodeMap.put(node.getId(), node);
    }
    this.nodeMap = Collections.unmodifiableMap(tempNodeMap);
  }

  /**
   * Initializes an instance of this class as the result of an XSD inspection.
   * 
   * @param rootQName
   *          The root-name of the document (be aware that root-name can be
   *          <tt>null</tt> to specifies a document based on a certain
   *          XmlSchemeComplexType).
   * @param rootSchemaType
   *          The root schema-type of the document (be aware that
   *          simple-types are not allowed in a xsd file as root schema-type).
   * @param schemas
   *          The input collection of schemas to be referenced as context for
   *          this class.
   * @param outputOnly
   *          If <tt>true</tt>, only <i>output</i> nodes will be taken
   *          into account, otherwise only <i>input</i> nodes.
   * @throws IllegalArgumentException
   *           If <tt>rootSchemaType</tt> or <tt>schemas</tt> are
   *           <tt>null</tt>.
   */
  public AbstractXmlDocument(QName rootQName, XmlSchemaType rootSchemaType,
      XmlSchemaCollection schemas, boolean outputOnly) {
    super(schemas);
    if (rootSchemaType == null) {
      throw new IllegalArgumentException("Invalid null XML schema complex-type");
    }
    if (schemas == null) {
      throw new IllegalArgumentException("Invalid null XML schema collection1");
    }
    // Without a root name, the type's own name becomes the local part, with an empty namespace URI
    // and prefix, so the root is unqualified.
    if (rootQName == null) {
      rootQName = new QName(XsdHelper.getName(rootSchemaType));
    }
    // The synthetic element stands in for a declared one. XmlDocumentReader accepts any root name
    // when the root is this class.
    this.rootXmlSchemaElement = new FakeXmlSchemaElement(
        rootQName.getPrefix(), rootQName.getLocalPart(),
        rootQName.getNamespaceURI(), rootSchemaType);
    DocumentNodes documentNodes = new DocumentNodes(
        this.rootXmlSchemaElement, schemas);
    this.nodes = outputOnly ? documentNodes.getOutputNodes() : documentNodes
        .getInputNodes();

    Map<String, DocumentNode> tempNodeMap = new HashMap<String, DocumentNode>();
    for (DocumentNode node : this.nodes) {
      tempNodeMap.put(node.getId(), node);
    }
    this.nodeMap = Collections.unmodifiableMap(tempNodeMap);
  }

  /**
   * Returns the document nodes inferred from XSD(s) belonging to this
   * document. Only <i>output</i> nodes are included if this document was
   * created with <tt>outputOnly</tt> set to <tt>true</tt>, only
   * <i>input</i> nodes otherwise.
   * 
   * @return The document nodes.
   */
  public List<DocumentNode> getNodes() {
    return this.nodes;
  }

  /**
   * Returns the document node identified by a certain <tt>nodeId</tt>.
   * 
   * @param nodeId
   *          The node id of the document node to return.
   * @return The document node or <tt>null</tt> if no such node exists.
   */
  public DocumentNode getNode(String nodeId) {
    // The lookup covers only the nodes of the chosen direction, so an id from the other direction
    // returns null.
    return this.nodeMap.get(nodeId);
  }
}
