/*
 * Tests schema loading end to end: an include resolved through a resource locator and through the
 * default resolver, schemas embedded in WSDL and WADL files, fetching a URI across an HTTP
 * redirect from a local server, and lookup of resource types by value.
 */
package com.cyderex.xsd.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaElement;
import com.cyderex.xsd.TestSchemas;
import com.cyderex.xsd.XmlSchemaCollectionFactory;
import com.cyderex.xsd.XsdHelper;
import com.cyderex.xsd.XsdResourceType;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Collection;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.transform.Source;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.xml.sax.InputSource;

public class SchemaLoadingTest {

	@Test
	public void locatorResolvesTheInclude() throws Exception {
		XmlSchemaCollection schemas = TestSchemas.load("order.xsd");
		// `Address` lives in the included file, so finding it proves the include was followed.
		assertNotNull(schemas.getTypeByQName(new QName(TestSchemas.SHOP, "Address")));
		XmlSchemaElement order = TestSchemas.element(schemas, TestSchemas.SHOP, "order");
		assertEquals("Order", XsdHelper.getComplextType(order, schemas).getName());

		// a base that is an absolute path keeps its folder
		IResourceLocator classPath = new IResourceLocator() {
			public InputStream getResourceStream(String path) {
				return SchemaLoadingTest.class.getResourceAsStream(path);
			}

			public InputStream getResourceStream(URI uri) {
				return getResourceStream(uri.getPath());
			}

			public String resolveVariables(String path) {
				return path;
			}
		};
		// The include `common.xsd` against base `/schemas/order.xsd` must resolve to the sibling
		// `/schemas/common.xsd` with an open stream.
		InputSource common = new XsdURIResolver(classPath).resolveEntity(null, "common.xsd", "/schemas/order.xsd");
		assertEquals("/schemas/common.xsd", common.getSystemId());
		assertNotNull(common.getByteStream());
	}

	@Test
	public void defaultResolverResolvesTheIncludeBesideTheFile() throws Exception {
		XmlSchemaCollection schemas = XmlSchemaCollectionFactory.create();
		// The resource URL as system id gives the default resolver a base from which to find the
		// include beside the file.
		InputSource source = new InputSource(getClass().getResource("/schemas/order.xsd").toString());
		schemas.read(source, null);
		assertNotNull(schemas.getTypeByQName(new QName(TestSchemas.SHOP, "Address")));
	}

	@Test
	public void embeddedSchemasOfWsdlAndWadl() throws Exception {
		List<Source> wsdl = XsdSourceProvider.getWsdlEmbeddedXsdSources("shop.wsdl",
				TestSchemas.LOCATOR.getResourceStream("shop.wsdl"));
		assertEquals(2, wsdl.size());
		// The system id of each embedded schema is the file name plus type and zero-based
		// position, so the second one carries `pos=1`.
		assertEquals("shop.wsdl&type=wsdl&pos=1", wsdl.get(1).getSystemId());
		XmlSchemaCollection schemas = XmlSchemaCollectionFactory.create();
		for (Source source : wsdl) {
			// All embedded schemas are read before any lookup, so a type in one can be found from
			// another.
			schemas.read(source, null);
		}
		// the second schema names a type through a prefix that only the WSDL root declares
		XmlSchemaElement lookup = schemas.getElementByQName(new QName("urn:svc", "lookup"));
		// `assertSame` demands the element's type be the very `Sku` instance held in the
		// collection.
		assertSame(schemas.getTypeByQName(new QName("urn:stock", "Sku")), XsdHelper.getSchemaType(lookup, schemas));

		Collection<? extends Source> wadl = XsdSourceProvider.getWadlEmbeddedXsdSources("shop.wadl",
				TestSchemas.LOCATOR.getResourceStream("shop.wadl"));
		assertEquals(1, wadl.size());
		schemas.read(wadl.iterator().next(), null);
		assertNotNull(schemas.getElementByQName(new QName("urn:rest", "ping")));
	}

	@Test
	public void uriContentFollowsARedirect() throws Exception {
		// Port 0 lets the system pick a free port on the loopback address.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/old", exchange -> {
			exchange.getResponseHeaders().add("Location", "/new");
			// A 301 with length -1 sends no body, only the `Location` header.
			exchange.sendResponseHeaders(301, -1);
			exchange.close();
		});
		server.createContext("/new", exchange -> {
			byte[] body = "moved here".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		try {
			URI uri = new URI("http://127.0.0.1:" + server.getAddress().getPort() + "/old");
			// First pass with the JVM default of following redirects.
			assertEquals("moved here", IOUtils.toString(URIs.getInputStream(uri), "UTF-8"));
			// the same redirect when the connection leaves it to URIs
			HttpURLConnection.setFollowRedirects(false);
			assertEquals("moved here", IOUtils.toString(URIs.getInputStream(uri), "UTF-8"));
		} finally {
			HttpURLConnection.setFollowRedirects(true);
			server.stop(0);
		}
	}

	@Test
	public void resourceTypesByValue() {
		assertSame(XsdResourceType.EMBEDDED_WSDL_SCHEMA, XsdResourceType.getByValue("embeddedWsdlSchema"));
		// A null value maps to `XML_SCHEMA`, while an unknown value such as `wsdl` gives null.
		assertSame(XsdResourceType.XML_SCHEMA, XsdResourceType.getByValue(null));
		assertNull(XsdResourceType.getByValue("wsdl"));
	}
}
