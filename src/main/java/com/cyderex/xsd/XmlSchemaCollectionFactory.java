/*
 * Builds an XmlSchemaCollection with a URI resolver attached. Both convenience overloads pick a
 * resolver and delegate to the first method.
 */
package com.cyderex.xsd;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.resolver.DefaultURIResolver;
import com.cyderex.lib.apache.ws.commons.schema.resolver.URIResolver;
import com.cyderex.xsd.resources.IResourceLocator;
import com.cyderex.xsd.resources.XsdURIResolver;

public final class XmlSchemaCollectionFactory {
	
	private XmlSchemaCollectionFactory() {}

	public static XmlSchemaCollection create(URIResolver schemaResolver) {
		XmlSchemaCollection schemas = new XmlSchemaCollection();
		// The resolver is set before the collection is returned, so it is in place before any
		// schema is read into it.
		schemas.setSchemaResolver(schemaResolver);
		return schemas;
	}
	
	public static XmlSchemaCollection create() {
		return create(new DefaultURIResolver());
	}
	
	public static XmlSchemaCollection create(IResourceLocator resourceLocator) {
		// Wraps the locator in an XsdURIResolver.
		return create(new XsdURIResolver(resourceLocator));
	}

}
