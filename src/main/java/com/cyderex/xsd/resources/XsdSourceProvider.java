/*
 * Turns XML input into javax.xml.transform Source objects for schema loading. A plain XSD stream
 * is wrapped as it is. A WADL or WSDL document is parsed with dom4j, and each xsd:schema child of
 * its grammars or types element becomes a separate source. Both embedded paths use createReader,
 * whose entity resolver answers every external entity with empty content. They also use
 * toInputStream, which moves each schema element into a document of its own and serializes it.
 * Each embedded source gets a system id made from the caller's id plus a running position, so
 * sibling schemas stay apart.
 */
package com.cyderex.xsd.resources;

import com.cyderex.xsd.XsdConstants;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class XsdSourceProvider {

    /**
     * Nothing is read here; the stream is consumed later by whoever processes the returned source.
     */
    public static Source getXsdSource(String systemId, InputStream is) {
        StreamSource source = new StreamSource();
        source.setInputStream(is);
        source.setSystemId(systemId);

        return source;
    }

    @SuppressWarnings("unchecked")
    public static Collection<? extends Source> getWadlEmbeddedXsdSources(String systemId, InputStream is) throws DocumentException, IOException {
        List<Source> xsdSources = new ArrayList<Source>();
        SAXReader reader = createReader();
        Document document = reader.read(is);
        Element rootElem = document.getRootElement();
        String namespaceURI = rootElem.getNamespaceURI();
        // The grammars element is matched by local name in the root's own namespace, so any prefix
        // works, but only a direct child of the root is found; without one, an empty list is
        // returned.
        Element grammarsElem = (Element) rootElem.selectSingleNode("*[local-name()='grammars' and namespace-uri()='" + namespaceURI + "']");
        if (grammarsElem == null) {
            return xsdSources;
        }
        // Positions count from 0 in document order: the first schema gets systemId +
        // "&type=wsdl&pos=0", the second pos=1.
        int pos = 0;
        // Only direct children in the XSD namespace are taken, whatever prefix they use.
        List<Element> schemaElements = grammarsElem.selectNodes("*[local-name()='schema' and namespace-uri()='" + XsdConstants.XSD_URI + "']");
        for (Element element : schemaElements) {
            StreamSource source = new StreamSource();
            source.setInputStream(toInputStream(element));
            source.setSystemId(systemId + "&type=wsdl&pos=" + pos++);
            xsdSources.add(source);
        }
        return xsdSources;
    }

    @SuppressWarnings("unchecked")
    public static List<Source> getWsdlEmbeddedXsdSources(String systemId, InputStream is) throws DocumentException, IOException {
        List<Source> xsdSources = new ArrayList<Source>();
        SAXReader reader = createReader();
        Document document = reader.read(is);
        Element rootElem = document.getRootElement();
        String namespaceURI = rootElem.getNamespaceURI();
        // Same lookup as for WADL grammars, here for the WSDL types element; if it is missing, an
        // empty list is returned.
        Element typesElem = (Element) rootElem.selectSingleNode("*[local-name()='types' and namespace-uri()='" + namespaceURI + "']");
        if (typesElem == null) {
            return xsdSources;
        }
        int pos = 0;
        List<Element> schemaElements = typesElem.selectNodes("*[local-name()='schema' and namespace-uri()='" + XsdConstants.XSD_URI + "']");
        for (Element element : schemaElements) {
            StreamSource source = new StreamSource();
            source.setInputStream(toInputStream(element));
            source.setSystemId(systemId + "&type=wsdl&pos=" + pos++);
            xsdSources.add(source);
        }
        return xsdSources;
    }

    private static SAXReader createReader() {
        SAXReader reader = new SAXReader();
        // Every entity reference resolves to an empty reader, so DTDs or external entities are
        // never fetched and parsing goes on without their content.
        reader.setEntityResolver(new EntityResolver() {
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        return reader;
    }

    /**
     * Convert the XMLSchema element, detached from it's source tree, to an input stream to feed
     * the XSD service. The stream will be properly encoded with the original xml encoding
     * to avoid multiple charset transformation.
     * 
     * @param schema
     * 			The xsd:schema element
     * @return
     * 			an InputStream with the source of xsd:schema element
     * @throws IOException
     */
    @SuppressWarnings("unchecked")
    private static InputStream toInputStream(Element schema) throws IOException {
        // Check if we have additional namespace from parent, needed to deal properly with prefixed attributes
        // like ref=pfx:whatever which are "ignored" by the detach() method
        List<Namespace> additionalNamespaces = schema.getDocument().getRootElement().additionalNamespaces();
        // Falls back to UTF-8 when the source document declares no encoding.
        String encoding = StringUtils.defaultIfEmpty(schema.getDocument().getXMLEncoding(), "UTF-8");
        Document document = DocumentFactory.getInstance().createDocument();
        document.setXMLEncoding(encoding);
        // detach removes the element from the original tree so it can become this document's root;
        // the original document no longer contains it afterwards.
        document.add((Element) schema.detach());

        // Root-level declarations are copied only for prefixes the schema element does not already
        // bind, so values like ref="pfx:x" still resolve and a local binding always wins.
        for (Iterator<Namespace> i = additionalNamespaces.iterator(); i.hasNext();) {
            Namespace ns = i.next();
            if (document.getRootElement().getNamespaceForPrefix(ns.getPrefix()) == null) {
                document.getRootElement().addNamespace(ns.getPrefix(), ns.getURI());
            }
        }

        StringWriter buffer = new StringWriter();
        OutputFormat format = new OutputFormat();
        format.setIndent(true);
        format.setNewlines(true);
        format.setEncoding(encoding);
        format.setNewLineAfterDeclaration(false);
        XMLWriter writer = new XMLWriter(buffer, format);
        // Characters above 127 are written as character references, so the text is plain ASCII
        // before IOUtils.toInputStream turns it into bytes with the platform default charset.
        writer.setMaximumAllowedCharacter(127);
        writer.write(document);
        writer.flush();
        writer.close();
        return IOUtils.toInputStream(buffer.toString());
    }

}
