/*
 * Reads the annotation of the thing element in annotated.xsd and checks three views of its
 * property entries: the name-to-value map, the first element for a given name, and the printed
 * form with its APPINFO and DOCUMENTATION sections.
 */
package com.cyderex.xsd;

import static org.junit.Assert.assertEquals;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaAnnotation;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;

import javax.xml.namespace.QName;

import org.junit.Test;

public class XsdAnnotationsTest {

	@Test
	public void propertiesAndPrintableForm() throws Exception {
		XmlSchemaCollection schemas = TestSchemas.load("annotated.xsd");
		XmlSchemaAnnotation annotation = XsdAnnotations.getAnnotation(schemas.getElementByQName(new QName("urn:a", "thing")));
		// table occurs twice. The map keeps the later value T2 but the first key position, while
		// getPropertyElement returns the first occurrence, THINGS.
		assertEquals("{table=T2, key=id}", XsdAnnotations.getProperties(annotation).toString());
		assertEquals("THINGS", XsdAnnotations.getPropertyElement("table", annotation).getAttribute("value"));
		assertEquals("-- APPINFO --\n<wr:property name=\"table\" value=\"THINGS\"></wr:property>\n"
				+ "<wr:property name=\"key\" value=\"id\"></wr:property>\n"
				+ "<wr:property name=\"table\" value=\"T2\"></wr:property>\n\n"
				+ "-- DOCUMENTATION --\n\n\n", XsdAnnotations.toString(annotation));
	}
}
