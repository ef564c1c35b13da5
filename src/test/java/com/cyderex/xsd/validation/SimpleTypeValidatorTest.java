/*
 * Checks `SimpleTypeValidator` against simple types in the `urn:v` namespace of `types.xsd`.
 * `validate` returns null for a valid value, else an error with a message key and named values.
 * The tests cover enumerations, the base type check coming before facets, bounds, lengths and
 * digits, and patterns.
 */
package com.cyderex.xsd.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleType;
import com.cyderex.xsd.TestSchemas;

import javax.xml.namespace.QName;

import org.junit.BeforeClass;
import org.junit.Test;

public class SimpleTypeValidatorTest {

	private static XmlSchemaCollection schemas;

	@BeforeClass
	public static void load() throws Exception {
		schemas = TestSchemas.load("types.xsd");
	}

	@Test
	public void enumerationNamesItsValues() {
		assertNull(validate("Size", "M"));
		XsdErrorMessage error = validate("Size", "L");
		assertEquals("xsd.invalid.enum", error.getKey());
		// The `values` entry lists the enumeration values joined by a space.
		assertEquals("S M", error.getValues().get("values"));
	}

	@Test
	public void baseTypeComesBeforeTheFacets() {
		// `ten` fails as an integer before any bound on `Percent` is tried, and month 13 in
		// `2001-13` fails as a date.
		assertEquals("xsd.invalid.integer", key("Percent", "ten"));
		assertEquals("xsd.invalid.date", key("Since", "2001-13"));
		assertNull(key("Count", "1"));
		// `Count` accepts 1 and rejects 0 as not positive; `Debt` accepts -1 and rejects 0 as not
		// negative.
		assertEquals("xsd.positive.value", key("Count", "0"));
		assertNull(key("Debt", "-1"));
		assertEquals("xsd.negative.value", key("Debt", "0"));
	}

	@Test
	public void bounds() {
		// 100 passes and 101 fails, so the upper bound of `Percent` is inclusive.
		assertNull(key("Percent", "100"));
		assertEquals("xsd.max.inclusive", key("Percent", "101"));
		assertEquals("xsd.min.inclusive", key("Percent", "-1"));
		assertNull(key("Open", "0.5"));
		// Both 0 and 1 fail while 0.5 passes, so `Open` excludes both ends.
		assertEquals("xsd.min.exclusive", key("Open", "0"));
		assertEquals("xsd.max.exclusive", key("Open", "1"));
		assertNull(key("Since", "2000-01-01"));
		XsdErrorMessage error = validate("Since", "1999-12-31");
		assertEquals("xsd.min.inclusive", error.getKey());
		// The `value` entry carries the bound that was broken.
		assertEquals("2000-01-01", error.getValues().get("value"));
	}

	@Test
	public void lengthsAndDigits() {
		assertNull(key("Code", "AB1"));
		assertEquals("xsd.min.length", key("Code", "A1"));
		assertEquals("xsd.max.length", key("Code", "AB1234"));
		assertNull(key("Pin", "1234"));
		// `Pin` needs an exact length: four characters pass, three fail.
		assertEquals("xsd.invalid.length", key("Pin", "123"));
		assertNull(key("Price", "123.45"));
		// `123.45` passes; `1234.56`, with one more digit, breaks total digits; and `1.234` breaks
		// fraction digits.
		assertEquals("xsd.total.digits", key("Price", "1234.56"));
		assertEquals("xsd.fraction.digits", key("Price", "1.234"));
	}

	@Test
	public void patternsWithBlockEscapes() {
		// `ab1` has a length `Code` accepts, so the failure comes from the pattern.
		assertEquals("xsd.invalid.pattern", key("Code", "ab1"));
		assertNull(key("Ascii", "abc"));
		assertEquals("xsd.invalid.pattern", key("Ascii", "\u00e9t\u00e9"));
		assertNull(key("AsciiClass", "abc"));
		assertEquals("xsd.invalid.pattern", key("AsciiClass", "\u00e9"));
		assertNull(key("AsciiShort", "abcde"));
		// `AsciiShort` accepts five characters and rejects six.
		assertEquals("xsd.invalid.pattern", key("AsciiShort", "abcdef"));
	}

	private static String key(String type, String value) {
		XsdErrorMessage error = validate(type, value);
		return error == null ? null : error.getKey();
	}

	private static XsdErrorMessage validate(String type, String value) {
		// The cast assumes every name passed in is a simple type in `urn:v`.
		XmlSchemaSimpleType simpleType = (XmlSchemaSimpleType) schemas.getTypeByQName(new QName("urn:v", type));
		return new SimpleTypeValidator(simpleType, schemas).validate(value);
	}
}
