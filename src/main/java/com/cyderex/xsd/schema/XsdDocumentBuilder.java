/*
 * Root of a builder tree that produces a dom4j XML Schema document. Callers register includes and
 * imports and add child element builders through the inherited add. build then emits the
 * xsd:schema root, the target namespace and its prefix, and elementFormDefault if set. It follows
 * with include elements in insertion order and import elements, each import's namespace prefix
 * declared on the root. Each child builder then appends its subtree. Child builders call back
 * through getXsdDocumentBuilder for the target namespace prefix.
 */
package com.cyderex.xsd.schema;

import com.cyderex.xsd.XsdConstants;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.QName;

public final class XsdDocumentBuilder extends AbstractXsdBuilder {

    /**
     * Target namespace.
     */
    public final String targetNamespace;
    
    /**
     * Target namespace prefix. 
     */
    public final String targetNamespacePrefix;

    /**
     * Form setting in the schema.
     */
    private String elementFormDefault;

    /**
     * Set of imported schema.
     */
    private Map<String, String[]> imports = new HashMap<String, String[]>();

    /**
     * Set of included schema.
     */
    private Set<String> includes = new LinkedHashSet<String>();

    /**
     * Namespace progressive index.
     */
    private int nsIndex = 1;

    /**
     * Costruttore.
     * 
     * @param targetNamespace
     */
    public XsdDocumentBuilder(String targetNamespace) {
        // Uses "tns" as the target namespace prefix.
        this("tns", targetNamespace);
    }
    
    /**
     * Costruttore.
     * 
     * @param targetNamespacePrefix
     * @param targetNamespace
     */
    public XsdDocumentBuilder(String targetNamespacePrefix, String targetNamespace) {
        // No parent builder is passed because getXsdDocumentBuilder returns this instance, so
        // every child created by add is tied to this document.
        super(null);
        this.targetNamespacePrefix = targetNamespacePrefix;
        this.targetNamespace = targetNamespace;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected XsdDocumentBuilder getXsdDocumentBuilder() {
        return this;
    }

    /**
     * Aggiunge un import, associando un prefisso al namespace se presente.
     * 
     * @param namespaceSchema
     * @param idSchema
     * @return lo schema prefix associato
     */
    public String addImport(String namespaceSchema, String idSchema) {

        // Imports are keyed by schema id, so a repeated id returns the first prefix even if the
        // namespace differs. Example: ("urn:a","a.xsd") gives "nsi1", then (null,"b.xsd") gives
        // null without using a number, then ("urn:c","c.xsd") gives "nsi2".
        String[] info = imports.get(idSchema);
        if (info == null) {
            String prefix = null;
            if (namespaceSchema != null) {
                prefix = "nsi" + (nsIndex++);
            }
            info = new String[] { prefix, namespaceSchema, idSchema };
            imports.put(idSchema, info);
        }
        return info[0];
    }

    /**
     * Aggiunge un include.
     * 
     * @param idSchema
     */
    public void addInclude(String idSchema) {
        // Blank ids are ignored; the LinkedHashSet drops duplicates and keeps insertion order.
        if (!StringUtils.isBlank(idSchema)) {
            includes.add(idSchema);
        }
    }

    public Document build() throws Exception {
        Document doc = DocumentFactory.getInstance().createDocument();

        Element root = doc.addElement(QName.get(XSD_PREFIX + "schema", XsdConstants.XSD_URI));
        // When the namespace is blank, neither attribute nor prefix is written, and
        // XsdElementBuilder.setTypeOrRef then leaves unprefixed type and ref values unqualified.
        if (!StringUtils.isBlank(targetNamespace)) {
            root.addAttribute("targetNamespace", targetNamespace);
            root.addNamespace(targetNamespacePrefix, targetNamespace);
        }
        if (elementFormDefault != null) {
            root.addAttribute("elementFormDefault", elementFormDefault);
        }
        // first add includes
        for (String inc : includes) {
            // Includes are written before imports, in the order they were added.
            Element elem = addElement("include", root);
            elem.addAttribute("schemaLocation", inc);
        }
        // add imports
        for (String[] impInfo : imports.values()) {
            // Imports come from a HashMap, so their order in the output is not fixed. A prefix is
            // declared only when both prefix and namespace exist; an import without a namespace
            // gets only schemaLocation.
            if (impInfo[0] != null && impInfo[1] != null) {
                root.addNamespace(impInfo[0], impInfo[1]);
            }
            Element elem = addElement("import", root);
            if (impInfo[1] != null) {
                elem.addAttribute("namespace", impInfo[1]);
            }
            elem.addAttribute("schemaLocation", impInfo[2]);
        }
        // add elements
        for (XsdElementBuilder elementBuilder : getXsdElementBuilders()) {
            // Children are built last, under a root that already carries targetNamespace, which
            // setTypeOrRef reads when qualifying names.
            elementBuilder.build(root);
        }
        return doc;
    }

    /**
     * Target namespace.
     * 
     * @return
     */
    protected String getTargetNamespace() {
        return targetNamespace;
    }
    
    /**
     * Target namespace prefix.
     * 
     * @return
     */
    protected String getTargetNamespacePrefix() {
        return targetNamespacePrefix;
    }

    /**
     * Form setting.
     * 
     * @param elementFormDefaultQualified
     */
    public void setElementFormDefaultQualified(boolean elementFormDefaultQualified) {
        // Passing false writes "unqualified" explicitly; if this method is never called, build
        // omits the attribute.
        if (elementFormDefaultQualified) {
            elementFormDefault = "qualified";
        } else {
            elementFormDefault = "unqualified";
        }
    }
}
