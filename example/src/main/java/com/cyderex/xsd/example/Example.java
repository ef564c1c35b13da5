/*
 * Loads catalog.xsd from a folder named by the first argument and looks up a root element, named
 * by the second argument, in that schema's target namespace. It then prints three views built from
 * the same element and schema collection: each input node's id, label and type, a pretty-printed
 * XML stub, and a pretty-printed JSON stub. The locator that supplies catalog.xsd is the same one
 * given to the collection factory, so every location the collection asks for is looked up in the
 * same folder.
 */
package com.cyderex.xsd.example;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchema;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaElement;
import com.cyderex.xsd.XmlSchemaCollectionFactory;
import com.cyderex.xsd.documents.DocumentNode;
import com.cyderex.xsd.documents.DocumentNodes;
import com.cyderex.xsd.json.JsonDocumentUtils;
import com.cyderex.xsd.json.JsonStubGenerator;
import com.cyderex.xsd.resources.IResourceLocator;
import com.cyderex.xsd.xml.XmlStubGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URI;

import javax.xml.namespace.QName;

import org.apache.commons.lang.StringUtils;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.xml.sax.InputSource;

/**
 * Loads catalog.xsd from a schema folder and prints the input nodes of a root element, then an XML
 * stub and a JSON stub of it.
 * <p>
 * Arguments: the schema folder and the root element's local name.
 */
public class Example {

	private static final String SCHEMA = "catalog.xsd";

	public static void main(String[] args) throws Exception {
		// With fewer than two arguments the root name is null, and the blank check exits with
		// status 2, so args[0] below is only read when both arguments exist.
		String rootName = args.length > 1 ? args[1] : null;
		if (StringUtils.isBlank(rootName)) {
			System.err.println("Give the root element name, e.g. -Droot=catalog");
			System.exit(2);
		}
		IResourceLocator locator = new FolderResourceLocator(new File(args[0]));
		XmlSchemaCollection schemas = XmlSchemaCollectionFactory.create(locator);
		InputSource source = new InputSource(locator.getResourceStream(SCHEMA));
		// Gives the input source a system id matching the name it was opened by, so the read
		// schema has a location rather than none.
		source.setSystemId(SCHEMA);
		XmlSchema schema = schemas.read(source, null);
		// The lookup uses the target namespace of the schema just read, so a root declared in
		// another namespace gives null and ends the run with status 2.
		XmlSchemaElement root = schemas.getElementByQName(new QName(schema.getTargetNamespace(), rootName));
		if (root == null) {
			System.err.println("No root element '" + rootName + "' in " + SCHEMA);
			System.exit(2);
		}

		System.out.println("Input nodes of " + rootName + ":");
		for (DocumentNode node : new DocumentNodes(root, schemas).getInputNodes()) {
			System.out.println("  " + node.getId() + "  " + node.getLabel() + "  " + node.getType());
		}

		System.out.println("XML stub:");
		StringWriter xml = new StringWriter();
		XMLWriter writer = new XMLWriter(xml, OutputFormat.createPrettyPrint());
		writer.write(new XmlStubGenerator(root, schemas).generate());
		writer.flush();
		System.out.println(xml);

		System.out.println("JSON stub:");
		System.out.println(JsonDocumentUtils.prettyPrint(new JsonStubGenerator(root, schemas).generate()));
	}

	/**
	 * Finds schema locations in one folder; a leading '/' is taken as the folder itself.
	 */
	static class FolderResourceLocator implements IResourceLocator {

		private final File folder;

		FolderResourceLocator(File folder) {
			this.folder = folder;
		}

		public InputStream getResourceStream(String xmlSchemaLocation) throws Exception {
			// Stripping one leading '/' makes "/catalog.xsd" and "catalog.xsd" name the same file
			// in the folder.
			File file = new File(folder, StringUtils.removeStart(xmlSchemaLocation, "/"));
			// A missing path or a directory gives null instead of an exception, and the caller
			// decides what to do with that.
			return file.isFile() ? new FileInputStream(file) : null;
		}

		public InputStream getResourceStream(URI uri) throws Exception {
			// Only the URI's path is used; its scheme, host and query are ignored, so
			// "file:/catalog.xsd" resolves like "/catalog.xsd".
			return getResourceStream(uri.getPath());
		}

		public String resolveVariables(String path) throws Exception {
			// No variables are substituted; every path comes back unchanged.
			return path;
		}
	}
}
