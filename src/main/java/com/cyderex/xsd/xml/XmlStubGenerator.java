package com.cyderex.xsd.xml;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaElement;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaType;
import com.cyderex.xsd.FakeXmlSchemaElement;
import com.cyderex.xsd.RandomValuesGenerator;
import com.cyderex.xsd.Utils;
import com.cyderex.xsd.XsdHelper;
import com.cyderex.xsd.documents.DocumentNode;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Generates a <tt>Document</tt> starting from an <tt>XmlSchemeElement</tt>,
 * filling its nodes with values produced by a
 * <tt>RandomValuesGenerator</tt>.
 * 
 */
public class XmlStubGenerator {

  /**
   * Number of items generated for nodes that can occur many times.
   */
  public static final int STUB_ARRAY_SIZE = 2;

  /**
   * The root to generate. It is a synthetic element when the generator is built from a name and a
   * type.
   */
  private final XmlSchemaElement xmlSchemaElement;
  private final XmlSchemaCollection schemas;

  /**
   * Creates an instance of this class starting from a root-name and a
   * complex-type schema.
   * 
   * @param qName
   *          The root-name (namespace + prefix).
   * @param rootSchemaComplexType
   *          The root type of the document.
   * @param schemas
   *          The input collection of schemas to be referenced as context for
   *          this class. This collection must contain the at least the schema
   *          containing the specified <tt>rootSchemaComplexType</tt>.
   */
  public XmlStubGenerator(QName qName, XmlSchemaType rootSchemaComplexType,
      XmlSchemaCollection schemas) {
    this(new FakeXmlSchemaElement(qName.getNamespacePrefix(), qName.getName(),
        qName.getNamespaceURI(), rootSchemaComplexType), schemas);
  }

  /**
   * Creates an instance of this class starting from a root schema element.
   * 
   * @param xmlSchemaElement
   *          The input root XML schema element.
   * @param schemas
   *          The input collection of schemas to be referenced as context for
   *          this class. This collection must contain the at least the schema
   *          containing the specified <tt>xmlSchemaElement</tt>.
   */
  public XmlStubGenerator(XmlSchemaElement xmlSchemaElement,
      XmlSchemaCollection schemas) {
    this.xmlSchemaElement = xmlSchemaElement;
    this.schemas = schemas;
  }

  /**
   * Creates a dom4j document.
   * 
   * @return A newly created document instance.
   * @throws Exception
   *           If the document cannot be created.
   */
  public Document generate() throws Exception {
    return generate(new RandomValuesGenerator());
  }

  /**
   * Creates a dom4j document.
   * 
   * @param randomValueGenerator
   *          The generator of the node values.
   * @return A new document instance.
   * @throws Exception
   *           If the document cannot be created.
   */
  public Document generate(RandomValuesGenerator randomValueGenerator)
      throws Exception {
    // The XmlDocumentBuilder lays out the generated values.
    XmlDocumentBuilder docBuilder = new XmlDocumentBuilder(xmlSchemaElement,
        schemas);
    // Only the nodes the builder exposes, which are its input nodes, receive values.
    for (DocumentNode node : docBuilder.getNodes()) {
      if (node.isComplex()) {
        // Single complex elements get no value.
        if (node.isMaxCardMany()) {
          // Repeated complex nodes get STUB_ARRAY_SIZE generated subtrees, for example two
          // elements, each built by a nested generator.
          Object[] nodes = new Object[STUB_ARRAY_SIZE];
          for (int i = 0; i < nodes.length; i++) {
            nodes[i] = createComplexElement(randomValueGenerator, node);
          }
          docBuilder.setNodeValue(node, nodes);
        }

      } else if (node.isMaxCardMany()) {
        // Repeated simple nodes get STUB_ARRAY_SIZE values of the node's type, for example two
        // random values.
        Object[] values = new Object[STUB_ARRAY_SIZE];
        for (int i = 0; i < values.length; i++) {
          values[i] = randomValueGenerator.generate(node.getType());
        }
        docBuilder.setNodeValue(node, values);

      } else {
        docBuilder.setNodeValue(node,
            randomValueGenerator.generate(node.getType()));
      }
    }
    return docBuilder.build();
  }

  /**
   * Generates a whole subtree by recursion, rooted at the node's own name and type, and returns
   * its root element for the builder to place. Recursion depth follows the schema nesting.
   */
  private Element createComplexElement(
      RandomValuesGenerator randomValueGenerator, DocumentNode node)
      throws Exception {
    XmlSchemaObject xmlSchemaObj = node.getInfo().getXmlSchemaObject();
    // The node's own schema collection is used, not the one given to this generator.
    XmlSchemaCollection schemas = node.getInfo().getSchemas();
    QName qname = Utils.toDom4jQName(XsdHelper.getQName(xmlSchemaObj), schemas);
    XmlStubGenerator xmlStubGenerator = new XmlStubGenerator(
        qname,
        node.getInfo().getXmlSchemaType(),
        schemas);
    // The same value generator is passed down, so nested values come from one source.
    return xmlStubGenerator.generate(randomValueGenerator).getRootElement();
  }

}
