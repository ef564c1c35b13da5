package com.cyderex.xsd.xml;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaAttribute;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaElement;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaType;
import com.cyderex.xsd.FakeXmlSchemaElement;
import com.cyderex.xsd.XsdHelper;
import com.cyderex.xsd.documents.DocumentNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.commons.lang.ObjectUtils;
import org.dom4j.Branch;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Reads the values of the output nodes from an existing dom4j document or element, after checking
 * that its root matches the schema root.
 */
public class XmlDocumentReader extends AbstractXmlDocument {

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
  public XmlDocumentReader(QName rootQName, XmlSchemaType rootSchemaType,
      XmlSchemaCollection schemas) {
    super(rootQName, rootSchemaType, schemas, true);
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
  public XmlDocumentReader(XmlSchemaElement rootXmlSchemaElement,
      XmlSchemaCollection schemas) {
    super(rootXmlSchemaElement, schemas, true);
  }

  /**
   * Returns the xml document raw values using the xml schema loaded at instance
   * construction. This sugar method includes all the document nodes of this
   * reader.
   * 
   * @see #getNodeValue(Branch, DocumentNode)
   */
  public Map<DocumentNode, Object> getNodeValues(Branch documentOrElement)
      throws Exception {
    // Insertion order keeps the order of getNodes. An empty map is returned for a null or
    // non-matching branch.
    Map<DocumentNode, Object> result = new LinkedHashMap<DocumentNode, Object>();
    if (documentOrElement == null) {
      return Collections.unmodifiableMap(result);
    }

    if (this.isValidRootElement(documentOrElement)) {
      for (DocumentNode node : this.getNodes()) {
        // Depending on the node, a value may be null, a single value or an Object[].
        result.put(node, this.getNodeValue(documentOrElement, node));
      }
    }

    return Collections.unmodifiableMap(result);
  }

  /**
   * Returns the specified xml document node value using the xml schema loaded
   * at instance construction.
   * 
   * @param documentOrElement
   *          The branch to be analyzed (can be <tt>Document</tt>,
   *          <tt>Element</tt>).
   * @param node
   *          The document node representing the value to be returned.
   * @return The element/attribute value(s).
   * @throws Exception
   *           If the value cannot be retrieved.
   */
  public Object getNodeValue(Branch documentOrElement, DocumentNode node)
      throws Exception {
    if (documentOrElement == null) {
      return null;
    }

    // A branch not matching the root element yields no value.
    if (!isValidRootElement(documentOrElement)) {
      return null;
    }

    if (node.getInfo().isAttribute()) {
      return getAttributeValue(documentOrElement, node);
    }

    return this.getElementValue(documentOrElement, node);
  }

  private Object getElementValue(Branch documentOrElement, DocumentNode node)
      throws Exception {
    List<Element> elements;
    XmlSchemaElement xmlSchemaElement = (XmlSchemaElement) node.getInfo()
        .getXmlSchemaObject();

    // For a nested node, the walk descends through each parent container, and the first missing
    // one yields null.
    if (node.getInfo().getPath().size() > 1) {
      for (XmlSchemaElement parentXmlSchemaElement : node.getInfo()
          .getParentContainers()) {
        documentOrElement = getElement(documentOrElement, getDom4jQName(parentXmlSchemaElement));
        if (documentOrElement == null) {
          return null;
        }
      }
      if (documentOrElement == null) {
        return null;
      }

    } else if (documentOrElement instanceof Element) {
      /*
       * getElements only searches one level below the given branch, so when
       * the branch is the element itself its value is read directly.
       */
      return getValue((Element) documentOrElement, xmlSchemaElement);
    }

    elements = getElements(documentOrElement, getDom4jQName(xmlSchemaElement));
    // A single-valued node outside an indexed parent returns its first match as a plain value.
    // Every other case returns an array.
    if (!elements.isEmpty() && xmlSchemaElement.getMaxOccurs() == 1
        && !node.getInfo().isParentIndexed()) {
      return this.getValue(elements.get(0), xmlSchemaElement);
    }

    // Under an indexed parent, matches are gathered from every occurrence of that parent, not only
    // the one reached above.
    if (xmlSchemaElement.getMaxOccurs() == 1 && node.getInfo().isParentIndexed()) {
      elements = getElementsRecursively(documentOrElement, getDom4jQName(xmlSchemaElement), node);
    }
    // No match gives an empty array rather than null, also for single-valued nodes.
    Object[] result = new Object[elements.size()];
    for (int i = 0; i < result.length; i++) {
      result[i] = getValue(elements.get(i), xmlSchemaElement);
    }

    return result;
  }

  private Object getAttributeValue(Branch documentOrElement,
      DocumentNode node) throws Exception {
    for (XmlSchemaElement parentXmlSchemaElement : node.getInfo()
        .getParentContainers()) {
      documentOrElement = getElement(documentOrElement, getDom4jQName(parentXmlSchemaElement));
      if (documentOrElement == null) {
        return null;
      }
    }

    // Attributes are read only from an Element, so a Document left after the container walk yields
    // null.
    if (documentOrElement instanceof Element) {
      XmlSchemaAttribute xmlSchemaAttribute = (XmlSchemaAttribute) node.getInfo().getXmlSchemaObject();
      // Under an indexed parent the attribute is read from every occurrence of that parent, as
      // elements are, by following the containers below the root.
      if (node.getInfo().isParentIndexed()) {
        List<XmlSchemaElement> containers = node.getInfo().getParentContainers();
        List<org.dom4j.QName> qNames = new ArrayList<org.dom4j.QName>();
        for (XmlSchemaElement container : containers.subList(1, containers.size())) {
          qNames.add(getDom4jQName(container));
        }
        List<Element> parents = getElements(((Element) documentOrElement).getDocument().getRootElement(),
            containers.get(containers.size() - 1), qNames);
        Object[] result = new Object[parents.size()];
        for (int i = 0; i < result.length; i++) {
          result[i] = getValue(parents.get(i), xmlSchemaAttribute);
        }
        return result;
      }
      return getValue((Element) documentOrElement, xmlSchemaAttribute);
    }

    return null;
  }

  private boolean isValidRootElement(Branch documentOrElement) {
    // A synthetic root stands for a bare type, so any root name is accepted.
    if (this.rootXmlSchemaElement instanceof FakeXmlSchemaElement) {
      return true;

    } else if (rootXmlSchemaElement instanceof XmlSchemaElement) {
      QName rootQName = XsdHelper.getQName(this.rootXmlSchemaElement);
      // The branch must match the root element's namespace and local name.
      String localName = null, nsUri = null;
      if (documentOrElement instanceof Document) {
        localName = ((Document) documentOrElement).getRootElement().getName();
        nsUri = ((Document) documentOrElement).getRootElement()
            .getNamespaceURI();

      } else if (documentOrElement instanceof Element) {
        localName = ((Element) documentOrElement).getName();
        nsUri = ((Element) documentOrElement).getNamespaceURI();
      }

      // The comparison is null-safe and checks the namespace first, then the local name. Both must
      // match exactly.
      if (!ObjectUtils.equals(rootQName.getNamespaceURI(), nsUri)) {
        return false;
      }
      if (!ObjectUtils.equals(rootQName.getLocalPart(), localName)) {
        return false;
      }
    }
    return true;
  }

}
