package com.cyderex.xsd;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaAnnotation;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaAppInfo;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaComplexType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaDocumentation;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaElement;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;

import java.io.StringWriter;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class provides helpful methods to read XSD annotations
 */
public class XsdAnnotations {
	/**
	 * The annotation namespace uri
	 */
	public static final String NS_URI = "http://www.cyderex.com/xsd/annotation";
	/**
	 * The qname of the property annotation
	 */
	public static final QName PROPERTY_QNAME = new QName(NS_URI, "property", "wr");

    /**
     * Static helpers only.
     */
    private XsdAnnotations() {
    }

    /**
     * Returns the annotation of the specified object
     * @param obj The object to get the annotation from
     * @return The associated annotation
     */
	public static XmlSchemaAnnotation getAnnotation(XmlSchemaObject obj) {
	    // Only complex types and elements are read. Any other object, or null, gives null.
	    if(obj instanceof XmlSchemaComplexType) {
	        return ((XmlSchemaComplexType) obj).getAnnotation();
	    }else if(obj instanceof XmlSchemaElement) {
	        return ((XmlSchemaElement) obj).getAnnotation();
	    }
	    return null;
    }
	
	/**
	 * Returns the properties map contained in the specified annotation.
	 *  It parses all the nested annotations with the name wr:property
	 * @param annotation The annotation to parse
	 * @return The properties map
	 */
	public static Map<String, String> getProperties(XmlSchemaAnnotation annotation) {
	    Map<String, String> properties = new LinkedHashMap<String, String>();
        // The annotation must not be null.
        Iterator<?> iterator = annotation.getItems().getIterator();
		while(iterator.hasNext()) {
			XmlSchemaObject item = (XmlSchemaObject) iterator.next();
			if(item instanceof XmlSchemaAppInfo) {
				XmlSchemaAppInfo appInfo = (XmlSchemaAppInfo) item;
				if(appInfo.getMarkup()==null) {
					continue;
				}
				NodeList nodeList = appInfo.getMarkup();
				int length = nodeList.getLength();
				// Only nodes directly in each appinfo markup list are checked, so a wr:property
				// nested inside another element is not found.
				for(int i=0; i<length; i++) {
					Node node = nodeList.item(i);
					if(node instanceof Element) {
						Element element = (Element) node;
						if(!isAnnotationProperty(element)) {
							continue;
						}
						// A repeated name keeps its first position in the map but takes the last
						// value.
						properties.put(element.getAttribute("name"), element.getAttribute("value"));
					}
				}
			}
		}
		// Read-only view whose order is document order.
		return Collections.unmodifiableMap(properties);
	}
	
    /**
     * Returns the dom element of the wr:property defined in the XmlSchemaObject with specified name, null if not found
     * @param name of the wr:property
     * @param annotation the annotation to search in
     * @return dom element
     */
    public static Element getPropertyElement(String name, XmlSchemaAnnotation annotation) {
        Iterator<?> iterator = annotation.getItems().getIterator();
        while (iterator.hasNext()) {
            XmlSchemaObject item = (XmlSchemaObject) iterator.next();
            if (item instanceof XmlSchemaAppInfo) {
                XmlSchemaAppInfo appInfo = (XmlSchemaAppInfo) item;
                if (appInfo.getMarkup() == null) {
                    continue;
                }
                NodeList nodeList = appInfo.getMarkup();
                int length = nodeList.getLength();
                for (int i = 0; i < length; i++) {
                    Node node = nodeList.item(i);
                    if (node instanceof Element) {
                        Element element = (Element) node;
                        if (!isAnnotationProperty(element)) {
                            continue;
                        }
                        // The first matching property wins here, whereas getProperties keeps the
                        // last value for a repeated name. name must not be null.
                        if(name.equals(element.getAttribute("name"))) {
                            return element;
                        }
                    }
                }
            }
        }
        return null;
    }


    private static boolean isAnnotationProperty(Element element) {
        // Matched by namespace URI and local name, so the prefix used in the schema does not
        // matter.
        if (PROPERTY_QNAME.getNamespaceURI().equals(element.getNamespaceURI()) && PROPERTY_QNAME.getLocalPart().equals(element.getLocalName())) {
            return true;
        }
        return false;
    }

    /**
     * Returns a string representation of the specified annotation
     * @param annotation The annotation to represent
     * @return The string representation
     */
    public static String toString(XmlSchemaAnnotation annotation) {
        // Null gives an empty string, not an exception.
        if(annotation==null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        Iterator<?> iterator = annotation.getItems().getIterator();
        while(iterator.hasNext()) {
            XmlSchemaObject obj = (XmlSchemaObject) iterator.next();
            if(obj instanceof XmlSchemaDocumentation) {
                sb.append(toString((XmlSchemaDocumentation)obj));
            }else if(obj instanceof XmlSchemaAppInfo) {
                sb.append(toString((XmlSchemaAppInfo)obj));
            }
            // Appended after every item, including kinds that print nothing, so non-empty output
            // ends with a blank line.
            sb.append("\n\n");
        }
        return sb.toString();
    }


    private static String toString(XmlSchemaDocumentation doc) {
        return "-- DOCUMENTATION --\n" + toString(doc.getMarkup());
    }


    private static String toString(XmlSchemaAppInfo appInfo) {
        return "-- APPINFO --\n" + toString(appInfo.getMarkup());
    }


    private static String toString(NodeList nodeList) {
        StringBuilder sb = new StringBuilder();
        int length = nodeList.getLength();
        for(int i=0;i<length; i++) {
            // Only element nodes are printed; text and comment nodes directly in the markup are
            // dropped.
            if(nodeList.item(i) instanceof Element) {
                sb.append('\n');
                sb.append(toString(nodeList.item(i)));
            }
        }
        if(sb.length()>0) {
            // Drops the separator added before the first element, leaving elements joined by
            // single newlines.
            return sb.substring(1);
        }
        return sb.toString();
    }
    
    /**
     * Returns a string representation of the specified dom node
     * @param node The node to print
     * @return The string representation
     */
    public static String toString(Node node) {
        try {
            StringWriter writer = new StringWriter();
            Transformer transformer = TransformerFactory.newInstance().newTransformer();   
            transformer.transform(new DOMSource(node), new StreamResult(writer));
            String result = writer.toString();
            // Re-parsing and printing only the root element leaves out the XML declaration that
            // the transformer writes.
            Document doc = new SAXReader().read(IOUtils.toInputStream(result));
            result = doc.getRootElement().asXML();
            // The declaration must be stripped before the next replacement. Otherwise it would
            // become xmlns:wr="..." and no longer match.
            result = result.replaceAll(" xmlns:wr=\"" + NS_URI + "\"", "");
            result = result.replaceAll(NS_URI, "...");
            return result;
        } catch (Exception e) {
            return node.toString();
        }
    }
}
