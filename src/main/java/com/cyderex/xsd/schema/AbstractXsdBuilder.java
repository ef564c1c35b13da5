package com.cyderex.xsd.schema;

import com.cyderex.xsd.XsdBaseType;
import com.cyderex.xsd.XsdConstants;
import com.cyderex.xsd.mapping.XsdObjectType;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Shared state for the schema tree builders. Children are built in the order they were added.
 */
public abstract class AbstractXsdBuilder {

    public static final String XSD_PREFIX = "xsd:";

    /**
     * Fake prefix concatenated to type or ref attribute meaning that
     * current mapping is a fake mapping (a tree mapping which isn't an
     * instance of a real xsd object).
     */
    public static final String FAKE_PREFIX = "_fake_:";

    /**
     * Builder del documento.
     */
    private XsdDocumentBuilder docBuilder;

    /**
     * Lista di builder.
     */
    private List<XsdElementBuilder> xsdElementBuilders;

    /**
     * Nome del nodo.
     */
    protected String name;

    /**
     * Tipo del nodo.
     */
    protected String type;

    /**
     * Riferimento del nodo.
     */
    protected String ref;

    /**
     * Min occurs.
     */
    protected String minOccurs;

    /**
     * Max occurs.
     */
    protected String maxOccurs;

    /**
     * Costruttore.
     * 
     * @param docBuilder
     */
    AbstractXsdBuilder(XsdDocumentBuilder docBuilder) {
        // The document builder passes null here and overrides getXsdDocumentBuilder() to return
        // itself.
        this.docBuilder = docBuilder;
        this.xsdElementBuilders = new ArrayList<XsdElementBuilder>();
    }

    /**
     * Aggiunge un figlio al builder.
     * 
     * @param type
     * @return
     */
    public XsdElementBuilder add(XsdObjectType type) {
        // The child shares this document builder, so nodes at any depth reach the target namespace
        // prefix.
        XsdElementBuilder elementBuilder = new XsdElementBuilder(type, getXsdDocumentBuilder());
        xsdElementBuilders.add(elementBuilder);
        return elementBuilder;
    }

    /**
     * Builder dell'intero documento.
     * 
     * @return
     */
    protected XsdDocumentBuilder getXsdDocumentBuilder() {
        return docBuilder;
    }

    /**
     * Elementi xsd figli.
     * 
     * @return
     */
    public List<XsdElementBuilder> getXsdElementBuilders() {
        return xsdElementBuilders;
    }

    /**
     * Nome.
     * 
     * @return
     */
    public String getName() {
        return name;
    }

    /**
     * Tipo di oggetto.
     * 
     * @return
     */
    public XsdObjectType getObjectType() {
        // The document builder keeps this null; XsdElementBuilder returns its own type.
        return null;
    }

    /**
     * Setta il nome del nodo.
     * 
     * @param name
     * @return
     */
    public AbstractXsdBuilder setName(String name) {
        this.name = name;
        return this;
    }

    /**
     * Setta il tipo del nodo.
     * 
     * @param type
     * @return
     */
    public AbstractXsdBuilder setType(String type) {
        this.type = type;
        return this;
    }

    /**
     * Setta il riferimento.
     * 
     * @param ref
     * @return
     */
    public AbstractXsdBuilder setRef(String ref) {
        this.ref = ref;
        return this;
    }

    /**
     * Setta il tipo base come xml schema type.
     * 
     * @param xsdBaseType
     * @return
     */
    public AbstractXsdBuilder setType(XsdBaseType xsdBaseType) {
        // The "xsd:" prefix contains a colon, so setTypeOrRef writes this value without adding the
        // target namespace prefix.
        this.type = XSD_PREFIX + xsdBaseType.name;
        return this;
    }

    /**
     * Cardinalita' con min & max.
     * 
     * @param minOccurs
     * @param maxOccurs
     * @return
     */
    public AbstractXsdBuilder setCardinality(String minOccurs, String maxOccurs) {
        // Values are stored as given. When the tree is built, a blank value or "1" is left out.
        this.minOccurs = minOccurs;
        this.maxOccurs = maxOccurs;
        return this;
    }

    /**
     * Cardinalita' come interi.
     * 
     * @param minOccurs
     * @param maxOccurs
     * @return
     */
    public AbstractXsdBuilder setCardinality(int minOccurs, int maxOccurs) {
        this.minOccurs = Integer.toString(minOccurs);
        // A maxOccurs of -1 means unbounded. For example, (0, -1) yields "0" and "unbounded".
        this.maxOccurs = (maxOccurs == -1) ? "unbounded" : Integer.toString(maxOccurs);
        return this;
    }

    /**
     * Crea un figlio di rootElement con il nome passato.
     * 
     * @param name
     * @param rootElement
     * @return
     */
    protected Element addElement(String name, Element rootElement) {
        // The "xsd" prefix is bound to the XML Schema namespace, which is what lets "xsd:" type
        // values resolve in the output.
        return rootElement.addElement(QName.get(XSD_PREFIX + name, XsdConstants.XSD_URI));
    }
}
