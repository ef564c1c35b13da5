package com.cyderex.xsd.xml;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaAttribute;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaComplexType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaElement;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaType;
import com.cyderex.xsd.Utils;
import com.cyderex.xsd.XsdHelper;
import com.cyderex.xsd.documents.DocumentNode;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Branch;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * Collects a value per input node and, in build, lays the values into a new dom4j document shaped
 * by the schema. Values can be set in any order; the element order follows getNodes.
 */
public class XmlDocumentBuilder extends AbstractXmlDocument {
  protected final Map<DocumentNode, Object> nodeValues = new HashMap<DocumentNode, Object>();
  /**
   * Maps namespace URI to generated prefix. It lives as long as the builder, so every qualified
   * name in one namespace gets the same prefix, across repeated builds too.
   */
  protected final Map<String, String> namespaces = new HashMap<String, String>();

  /**
   * Initializes an instance of this class. This constructor assigns a dummy
   * <tt>XmlSchemaElement</tt> to this document and uses the supplied
   * <tt>rootSchemaType</tt> to inspect possible document nodes.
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
   * @throws IllegalArgumentException
   *           If <tt>rootSchemaType</tt> or <tt>schemas</tt> are
   *           <tt>null</tt>.
   */
  public XmlDocumentBuilder(QName rootQName, XmlSchemaType rootSchemaType,
      XmlSchemaCollection schemas) {
    super(rootQName, rootSchemaType, schemas, false);
  }

  /**
   * Initializes an instance of this class.
   * 
   * @param rootXmlSchemaElement
   *          The input root xml schema element to be analyzed and exposed by
   *          this class.
   * @param schemas
   *          The input collection of XSD schemas belonging to the analyzed
   *          root xml schema element.
   * @throws IllegalArgumentException
   *           If <tt>rootXmlSchemaElement</tt> or <tt>schemas</tt> are
   *           <tt>null</tt>.
   */
  public XmlDocumentBuilder(XmlSchemaElement rootXmlSchemaElement,
      XmlSchemaCollection schemas) {
    super(rootXmlSchemaElement, schemas, false);
  }

  /**
   * Creates an instance of DOM4J document by looking at the <tt>nodeValues</tt>
   * supplied to this document. The root element is always created, even if no
   * value has been supplied.
   * 
   * @return The document.
   * @throws Exception
   *           If the document cannot be built.
   */
  public Document build() throws Exception {
    Document doc = DocumentFactory.getInstance().createDocument();
    // Nodes without a value, including nodes set to null, produce no elements.
    for (DocumentNode node : getNodes()) {
      Object value = getNodeValue(node);
      if (value != null) {
        appendNode(doc, node, value);
      }
    }

    // Force the creation of the root element if it has not been created as
    // a result of appendNode (deepness-1 recursive call above).
    if (doc.getRootElement() == null) {
      locateElement(doc, rootXmlSchemaElement);
    }

    // This runs after all values are placed, so fixBranch sees the complete root element. It is
    // skipped when the root has no complex type.
    XmlSchemaComplexType xmlSchemaComplexType = XsdHelper.getComplextType(
        this.rootXmlSchemaElement, this.schemas);
    if (xmlSchemaComplexType != null) {
      fixBranch(doc.getRootElement(), xmlSchemaComplexType);
    }

    return doc;
  }

  /**
   * Sets the value of an attribute/element document node.
   * 
   * @param node
   *          The document node to be set with a specified value.
   * @param value
   *          The node value. The class of the specified object has to act with
   *          the class of the node otherwise an exception will be thrown at
   *          build-time.
   */
  public void setNodeValue(DocumentNode node, Object value) {
    this.nodeValues.put(node, value);
  }

  /**
   * Returns the value of an attribute/element document node.
   * <p>
   * The returned value act with the class belonging to the node (simple-type
   * class or <tt>Document</tt> if complex-type is in use).
   * 
   * @param node
   *          The document node from which the value returned belongs to.
   * @return The node value.
   */
  public Object getNodeValue(DocumentNode node) {
    return this.nodeValues.get(node);
  }

  private void appendNode(Branch branch, DocumentNode node, Object value)
      throws Exception {
    Branch parent = branch;
    // Each container is located under the one before it, so the list must run from outer to inner.
    for (XmlSchemaElement parentXmlSchemaElement : node.getInfo()
        .getParentContainers()) {
      parent = locateElement(parent, parentXmlSchemaElement);
    }
    Object[] values = Utils.asObjectArray(value);
    // Every item goes under the same parent, with its position as index. For example, three items
    // get indices 0, 1 and 2.
    if (node.isMaxCardMany()) {
      int index = 0;
      for (Object obj : values) {
        appendNode(parent, obj, node, index++);
      }
    } else if (!node.isMaxCardMany() && node.getInfo().isParentIndexed()) {
      int index = 0;
      Element rootElem = null;
      // The search starts from the document root, so occurrence indices count across the whole
      // document. The given branch is used only when no root exists yet.
      if (branch instanceof Document) {
        rootElem = ((Document) branch).getRootElement();
      } else if (branch instanceof Element) {
        rootElem = ((Element) branch).getDocument().getRootElement();
      }
      for (Object obj : values) {
        parent = locateElementRecursively(rootElem != null ? rootElem : branch,
            node.getInfo().getXmlSchemaObject(), node, index);
        appendNode(parent, obj, node, 0);
        ++index;
      }
    } else if (!ArrayUtils.isEmpty(values)) {
      appendNode(parent, values[0], node, 0);
    }
  }

  private void appendNode(Branch parent, Object value, DocumentNode node,
      int index) throws Exception {
    XmlSchemaObject schemaObject = node.getInfo().getXmlSchemaObject();
    XmlSchemaType schemaType = XsdHelper
        .getSchemaType(schemaObject, this.schemas);
    // Simple types become element text or an attribute, and a Branch value is added for complex
    // types. Any other value whose type is not simple is skipped without error.
    if (schemaType instanceof XmlSchemaSimpleType) {
      XmlSchemaSimpleType xmlSchemaSimpleType = (XmlSchemaSimpleType) schemaType;
      try {
        if (schemaObject instanceof XmlSchemaElement) {
          Element element = this.locateElement(parent,
              (XmlSchemaElement) schemaObject, index);
          if (!setText(element, value, (XmlSchemaElement) schemaObject,
              xmlSchemaSimpleType)) {
            // When setText rejects the value, the element just located is removed again, so no
            // empty element is left behind.
            element.detach();
          }

        } else if (schemaObject instanceof XmlSchemaAttribute) {
          // Attributes need an Element parent. The cast fails for a Document, and that failure is
          // reported through the wrapper below.
          setAttribute((Element) parent, (XmlSchemaAttribute) schemaObject,
              xmlSchemaSimpleType, value);
        }
      } catch (Exception e) {
        throw new Exception("Unable to set document node: " + node, e);
      }

    } else if (value instanceof Branch) {
      if (value instanceof Document) {
        value = ((Document) value).getRootElement();
      }
      if (!(schemaType instanceof XmlSchemaComplexType)
          || !(value instanceof Element)) {
        throw new IllegalArgumentException("Incompatible object value type '"
            + value.getClass() + "' for node '" + node + "'");
      }
      org.dom4j.QName qName = getDom4jQName(schemaObject);
      parent.add(Utils.createCopy((Element) value, qName));
    }
  }

  /**
   * Injects prefixes when needed.
   */
  @Override
  protected org.dom4j.QName getDom4jQName(XmlSchemaObject xmlSchemaObject) {
    org.dom4j.QName qn = super.getDom4jQName(xmlSchemaObject);
    if (XsdHelper.isQualifierRequired(xmlSchemaObject)) {
      // A qualified name with a namespace but no prefix gets a generated prefix.
      if (StringUtils.isBlank(qn.getNamespacePrefix())
          && !StringUtils.isBlank(qn.getNamespaceURI())) {
        return org.dom4j.QName.get(qn.getName(), computePrefix(qn),
            qn.getNamespaceURI());
      }
    } else if (!StringUtils.isBlank(qn.getNamespacePrefix())) {
      // Unqualified names drop their prefix but keep the namespace URI.
      return org.dom4j.QName.get(qn.getName(), "", qn.getNamespaceURI());
    }
    return qn;
  }

  private String computePrefix(org.dom4j.QName qname) {
    String prefix = namespaces.get(qname.getNamespaceURI());
    if (prefix == null) {
      // The prefix is the first letter of the local name, lowercased: 'Order' gives 'o'. Later
      // names in the same namespace reuse that prefix whatever their own first letter.
      prefix = Character.toString(qname.getName().charAt(0)).toLowerCase();
      namespaces.put(qname.getNamespaceURI(), prefix);
    }
    return prefix;
  }
}
