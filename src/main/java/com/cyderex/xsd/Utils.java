/*
 * Small static helpers shared across the XSD code. They turn any value into an Object array,
 * convert qualified names between javax.xml and dom4j using a schema collection to find prefixes,
 * and deep-copy a dom4j element under a new tag. When the new tag's namespace differs, a visitor
 * moves the copy's elements from the old namespace into the new one.
 */
package com.cyderex.xsd;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchema;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;

import java.lang.reflect.Array;
import java.util.ListIterator;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.VisitorSupport;

public class Utils {
	/**
	 * Null gives the shared empty array. A non-array value is wrapped in a one-element array. An
	 * Object[] is returned as the same instance. A primitive array is boxed element by element
	 * through reflection, so an int[] of {1, 2} becomes an array of two Integers.
	 */
	public static final Object[] asObjectArray(Object obj) {
		if(obj == null) {
			return ArrayUtils.EMPTY_OBJECT_ARRAY;
		} else if(!obj.getClass().isArray()) {
			return new Object[] {obj};
		} else if(obj instanceof Object[]) {
			return (Object[]) obj;
		}
		Object[] result = new Object[Array.getLength(obj)];
		for (int i = 0; i < result.length; i++) {
			result[i] = Array.get(obj, i);
		}
		return result;
		
	}
	
	/**
	 * Converts a <code>javax.xml.namespace.QName</code> as expected by the XSD API (<i>W3C DOM</i>)
	 * into a <code>org.dom4j.QName</code> valid within a <i>dom4j</i> tree, using the given <code>XmlSchemaCollection</code>
	 * for retrieving the namespace prefix of that qname
	 */
	public static QName toDom4jQName(javax.xml.namespace.QName qname, XmlSchemaCollection allSchemas) {
		String nsUri = qname.getNamespaceURI();
		// A blank namespace URI yields a name in no namespace, and the collection is not
		// consulted.
		if(StringUtils.isBlank(nsUri)) {
			return QName.get(qname.getLocalPart());
		}
		if (allSchemas == null) {
			// With no collection to ask for a prefix, the name keeps its namespace URI under an
			// empty prefix. So does a namespace that no schema of the collection targets.
			return QName.get(qname.getLocalPart(), "", nsUri);
		}
		
		// The prefix comes from the namespace context of the schema that targets this URI.
		XmlSchema schema = allSchemas.schemaForNamespace(nsUri);
		String prefix = schema == null ? "" : schema.getNamespaceContext().getPrefix(nsUri);
		return QName.get(qname.getLocalPart(), prefix, nsUri);
	}

	public static javax.xml.namespace.QName toDomQName(QName qname) {
		// With a URI, the dom4j prefix is kept, and a null prefix becomes "". Without one, the
		// name carries only its local part.
		if(!StringUtils.isBlank(qname.getNamespaceURI())) {
			return new javax.xml.namespace.QName(StringUtils.defaultIfEmpty(qname.getNamespaceURI(), null), 
					qname.getName(), StringUtils.defaultString(qname.getNamespacePrefix()));
		}
		return new javax.xml.namespace.QName(qname.getName());
	}	
	
	public static Element createCopy(Element source, QName targetTag) {
		// A null tag gives a plain deep copy with the source's own name.
		if (targetTag == null) {
			return source.createCopy();
		} 
		Namespace origNamespace = source.getNamespace();
		Element target = source.createCopy(targetTag);
		// The rewrite runs only on the copy, and only when the target URI differs from the
		// source's.
		if (origNamespace != null && !ObjectUtils.equals(targetTag.getNamespaceURI(), origNamespace.getURI())) {
			target.accept(new NamespaceChangingVisitor(origNamespace, targetTag.getNamespace()));
		}
		return target;
	}
	
	private static class NamespaceChangingVisitor extends VisitorSupport {
		private Namespace from;
		private Namespace to;
		
		NamespaceChangingVisitor(Namespace from, Namespace to) {
			this.from = from;
			this.to = to;
		}
		@Override
		public void visit(Element node) {
			Namespace ns = node.getNamespace();
			// URIs are compared and prefixes are not, so any element in the old namespace is
			// moved, whatever prefix it used.
			if (ns.getURI().equals(from.getURI())) {
				QName newQName = new QName(node.getName(), to);
				node.setQName(newQName);
			}
			// Entries in the additional-namespace list whose URI equals the old one are removed
			// through the iterator.
			ListIterator<?> namespaces = node.additionalNamespaces().listIterator();
			while (namespaces.hasNext()) {
				Namespace additionalNamespace = (Namespace) namespaces.next();
				if(additionalNamespace.getURI().equals(from.getURI())) {
					namespaces.remove();
				}
				
			}
		}
	}
}
