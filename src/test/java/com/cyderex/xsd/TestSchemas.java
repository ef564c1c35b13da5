/*
 * Shared fixtures for the tests: the two namespace constants, one sample order written as XML and
 * as JSON, and a locator that reads schemas from the class path. load reads the named schema files
 * into one collection in the order given, and element looks up a global element by namespace and
 * local name.
 */
package com.cyderex.xsd;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaElement;
import com.cyderex.xsd.resources.IResourceLocator;

import java.io.InputStream;
import java.net.URI;

import javax.xml.namespace.QName;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.InputSource;

/**
 * Loads the test schemas under src/test/resources/schemas through a class-path locator.
 */
public final class TestSchemas {

	public static final String SHOP = "urn:shop";
	public static final String FLAGS = "urn:f";

	/**
	 * One order of order.xsd, as XML and as JSON.
	 */
	public static final String ORDER_XML = "<o:order xmlns:o=\"urn:shop\" id=\"A7\">"
			+ "<o:customer><o:name>Ann</o:name></o:customer>"
			+ "<o:item line=\"1\"><o:sku>P1</o:sku><o:qty>3</o:qty></o:item>"
			+ "<o:item line=\"2\"><o:sku>P2</o:sku><o:qty>4</o:qty></o:item>"
			+ "<o:note>rush</o:note></o:order>";

	/**
	 * Other tests compare against this text exactly. Key order, the one-value note array and the
	 * numeric qty and line values are all part of what they expect.
	 */
	public static final String ORDER_JSON = "{\"customer\":{\"name\":\"Ann\"},"
			+ "\"item\":[{\"sku\":\"P1\",\"qty\":3,\"line\":1},{\"sku\":\"P2\",\"qty\":4,\"line\":2}],"
			+ "\"note\":[\"rush\"],\"id\":\"A7\"}";

	/**
	 * Finds a location in the schemas folder of the class path; a leading '/' is the folder itself.
	 */
	public static final IResourceLocator LOCATOR = new IResourceLocator() {
		public InputStream getResourceStream(String xmlSchemaLocation) {
			// Stripping one leading '/' puts both "/x.xsd" and "x.xsd" under /schemas/; a missing
			// resource gives null from getResourceAsStream.
			return TestSchemas.class.getResourceAsStream("/schemas/" + StringUtils.removeStart(xmlSchemaLocation, "/"));
		}

		public InputStream getResourceStream(URI uri) {
			// Only the URI's path is used, so the scheme and host do not change which file is
			// found.
			return getResourceStream(uri.getPath());
		}

		public String resolveVariables(String path) {
			return path;
		}
	};

	private TestSchemas() {
	}

	/**
	 * Every named file is read into the same collection, with the shared LOCATOR, so elements and
	 * types of all of them can be looked up together.
	 */
	public static XmlSchemaCollection load(String... names) throws Exception {
		XmlSchemaCollection schemas = XmlSchemaCollectionFactory.create(LOCATOR);
		for (String name : names) {
			InputSource source = new InputSource(LOCATOR.getResourceStream(name));
			source.setSystemId(name);
			schemas.read(source, null);
		}
		return schemas;
	}

	public static XmlSchemaElement element(XmlSchemaCollection schemas, String namespace, String name) {
		return schemas.getElementByQName(new QName(namespace, name));
	}
}
