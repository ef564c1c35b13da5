package com.cyderex.xsd.schema;

import com.cyderex.xsd.mapping.XsdObjectType;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Builds one XSD node (element, complexType, simpleType, sequence or choice) with its nested
 * children.
 */
public class XsdElementBuilder extends AbstractXsdBuilder {

    /**
     * Tipo di oggetto.
     */
    private final XsdObjectType xsdObjectType;

    /**
     * Costruttore.
     * 
     * @param xsdObjectType
     * @param docBuilder
     */
    XsdElementBuilder(XsdObjectType xsdObjectType, XsdDocumentBuilder docBuilder) {
        super(docBuilder);
        this.xsdObjectType = xsdObjectType;
    }

    protected void build(Element rootElement) {
        // Only these five object types are mapped to a node.
        Element element = null;
        // build the node
        if (XsdObjectType.ELEMENT == xsdObjectType) {
            element = addElement("element", rootElement);
        } else if (XsdObjectType.COMPLEX_TYPE == xsdObjectType) {
            element = addElement("complexType", rootElement);
        } else if (XsdObjectType.SIMPLE_TYPE == xsdObjectType) {
            element = addElement("simpleType", rootElement);
        } else if (XsdObjectType.SEQUENCE == xsdObjectType) {
            element = addElement("sequence", rootElement);
        } else if (XsdObjectType.CHOICE == xsdObjectType) {
            element = addElement("choice", rootElement);
        }

        if (!StringUtils.isBlank(name)) {
            element.addAttribute("name", name);
        }
        // ref takes precedence over type, so at most one of them is written.
        if (!StringUtils.isBlank(ref)) {
            setTypeOrRef(element, "ref", ref);
        } else if (!StringUtils.isBlank(type)) {
            setTypeOrRef(element, "type", type);
        }

        // "1" is omitted because it is the schema default for both minOccurs and maxOccurs.
        if (!StringUtils.isBlank(minOccurs) && !"1".equals(minOccurs)) {
            element.addAttribute("minOccurs", minOccurs);
        }
        if (!StringUtils.isBlank(maxOccurs) && !"1".equals(maxOccurs)) {
            element.addAttribute("maxOccurs", maxOccurs);
        }

        // Children are appended inside this node, depth first, in insertion order.
        for (XsdElementBuilder nodeBuilder : getXsdElementBuilders()) {
            nodeBuilder.build(element);
        }
    }
    
    /**
     * Imposta il valore di un attributo il cui nome è specificato da attrName sull'elemento element
     * qualificando con il prefisso target namespace il valore passato solo se non contiene già un prefisso
     * e l'elemento radice ha una definizione di target namespace, altrimenti il valore viene usato
     * così com'è, rimuovendo l'eventuale FAKE_PREFIX.
     * 
     * @param element
     * @param attrName
     * @param value
     */
    private void setTypeOrRef(Element element, String attrName, String value) {
        // A name without a colon gets the target prefix only when the root declares a
        // targetNamespace. For example, "Person" with "tns" becomes "tns:Person". Any other value
        // is written as given, minus FAKE_PREFIX: "_fake_:Person" becomes "Person", while
        // "xsd:string" stays unchanged.
        if (value.indexOf(':') == -1 && !StringUtils.isBlank(element.getDocument().getRootElement().attributeValue("targetNamespace"))) {
            // The prefix is used instead of the namespace; this could lead to issues when two different
            // xsd sources use the same prefix value for different namespace values.
            String pfx = getXsdDocumentBuilder().getTargetNamespacePrefix();
            // With a blank prefix no colon is added.
            if(!StringUtils.isBlank(pfx)){
                pfx =  pfx + ':';
            }
            
            element.addAttribute(attrName, pfx + value);
        } else {
            element.addAttribute(attrName, StringUtils.removeStart(value, FAKE_PREFIX));
        }
    }

    /**
     * Returns the node kind passed to the constructor.
     */
    @Override
    public XsdObjectType getObjectType() {
        return xsdObjectType;
    }

}
