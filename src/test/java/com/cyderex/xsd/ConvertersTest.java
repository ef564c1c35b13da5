/*
 * Checks base-type lookup and the converters between text and Java values. It covers a type found
 * through a restriction chain, the sign rules of the signed and unsigned integer types, numbers
 * too long for long or float, the date and time parsers with their fallback forms, and binary
 * values read from an XML document and re-encoded. Each case states the exact value the converters
 * are expected to produce.
 */
package com.cyderex.xsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleType;
import com.cyderex.xsd.objects.IBinaryObject;
import com.cyderex.xsd.xml.XmlDocumentReader;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Map;

import javax.xml.namespace.QName;

import org.dom4j.DocumentHelper;
import org.junit.Test;

public class ConvertersTest {

	@Test
	public void baseTypeOfARestrictionChain() throws Exception {
		XmlSchemaCollection schemas = TestSchemas.load("types.xsd");
		// Level in types.xsd is a user simple type; the lookup follows its restrictions down to
		// the built-in int base type.
		assertSame(XsdBaseType.INT, XsdBaseType.get((XmlSchemaSimpleType) schemas.getTypeByQName(new QName("urn:v", "Level")), schemas));
		// getByName takes the "{namespace}local" form of the built-in type name.
		assertSame(XsdBaseType.DATE, XsdBaseType.getByName("{http://www.w3.org/2001/XMLSchema}date"));
		assertSame(XsdBaseType.DECIMAL, XsdBaseType.getByWebMlType("decimal"));
	}

	@Test
	public void signRulesOfTheIntegerConverters() throws Exception {
		// The signed types force the sign instead of rejecting it: "-5" as positiveInteger gives
		// 5, "+5" as negativeInteger gives -5, "-0" gives 0, and unsigned "-7" gives 7. In the
		// other direction, 12 written as nonPositiveInteger gives "-12".
		assertEquals(5, XsdBaseTypeConverters.toJavaValue(XsdBaseType.POSITIVEINTEGER, "-5"));
		assertEquals(-5, XsdBaseTypeConverters.toJavaValue(XsdBaseType.NEGATIVEINTEGER, "+5"));
		assertEquals(0, XsdBaseTypeConverters.toJavaValue(XsdBaseType.NONPOSITIVEINTEGER, "-0"));
		assertEquals(7, XsdBaseTypeConverters.toJavaValue(XsdBaseType.UNSIGNEDINT, "-7"));
		assertEquals("-12", XsdBaseTypeConverters.toStringValue(XsdBaseType.NONPOSITIVEINTEGER, 12));
		// Zero is rejected only by the strictly positive and strictly negative types. The
		// AssertionError is not caught by the IllegalArgumentException handler, so it fails the
		// test when no exception is thrown.
		for (XsdBaseType nonZero : new XsdBaseType[] { XsdBaseType.POSITIVEINTEGER, XsdBaseType.NEGATIVEINTEGER }) {
			try {
				XsdBaseTypeConverters.toJavaValue(nonZero, "0");
				throw new AssertionError(nonZero + " took 0");
			} catch (IllegalArgumentException expected) {
			}
		}
		// Leading zeros are accepted. 3000000000 is above Integer.MAX_VALUE (2147483647), so LONG
		// must return a Long. INT drops the fraction of "12.9" rather than rounding it to 13.
		assertEquals(7, XsdBaseTypeConverters.toJavaValue(XsdBaseType.INT, "007"));
		assertEquals(3000000000L, XsdBaseTypeConverters.toJavaValue(XsdBaseType.LONG, "3000000000"));
		assertEquals("12", XsdBaseTypeConverters.toStringValue(XsdBaseType.INT, "12.9"));
		assertEquals(Boolean.TRUE, XsdBaseTypeConverters.toJavaValue(XsdBaseType.BOOLEAN, "1"));
		// An empty boolean text gives null rather than false.
		assertNull(XsdBaseTypeConverters.toStringValue(XsdBaseType.BOOLEAN, ""));
	}

	@Test
	public void numbersBeyondLongAndFloatKeepTheirDigits() throws Exception {
		// 12345678901234567890 is larger than Long.MAX_VALUE (9223372036854775807), so INTEGER and
		// UNSIGNEDLONG must keep the decimal digits rather than pass through long.
		assertEquals("12345678901234567890", XsdBaseTypeConverters.toStringValue(XsdBaseType.INTEGER, new BigDecimal("12345678901234567890")));
		assertEquals("12345678901234567890", XsdBaseTypeConverters.toStringValue(XsdBaseType.UNSIGNEDLONG, "12345678901234567890"));
		assertEquals("3.14159265358979", XsdBaseTypeConverters.toStringValue(XsdBaseType.DOUBLE, "3.14159265358979"));
		assertEquals(3.14159265358979, XsdBaseTypeConverters.toJavaValue(XsdBaseType.DOUBLE, "3.14159265358979"));
		// The same text keeps all its digits as DOUBLE but is rounded to float precision,
		// 3.1415927f, as FLOAT.
		assertEquals(3.1415927f, XsdBaseTypeConverters.toJavaValue(XsdBaseType.FLOAT, "3.14159265358979"));
	}

	@Test
	public void dateTimeParsersFallBack() throws Exception {
		Timestamp nine = Timestamp.valueOf("2002-05-30 09:00:00");
		// The datetime parser accepts a 'T' or a space separator, reads a date alone as midnight,
		// and reads a bare number as epoch milliseconds: "0" gives the epoch, and 86400000
		// milliseconds is exactly one day.
		assertEquals(nine, DateTime.parseDatetime("2002-05-30T09:00:00"));
		assertEquals(nine, DateTime.parseDatetime("2002-05-30 09:00:00"));
		assertEquals(Timestamp.valueOf("2002-05-30 00:00:00"), DateTime.parseDatetime("2002-05-30"));
		assertEquals(new Timestamp(0), DateTime.parseDatetime("0"));
		assertEquals(86400000L, DateTime.parseDate("86400000").getTime());
		assertEquals(java.sql.Time.valueOf("09:30:00"), DateTime.parseTime("09:30:00"));
		// Passing false formats with a 'T' separator, three millisecond digits and no zone.
		assertEquals("2002-05-30T09:00:00.000", DateTime.formatDatetime(nine, false));
		try {
			DateTime.parseDatetime("soon");
			throw new AssertionError("parsed");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void binariesReadFromXml() throws Exception {
		XmlSchemaCollection schemas = TestSchemas.load("types.xsd");
		// The reader is built for the global file element; getNodeValues returns a map keyed by
		// node, and getNode finds a node by its '$'-joined id.
		XmlDocumentReader reader = new XmlDocumentReader(schemas.getElementByQName(new QName("urn:v", "file")), schemas);
		Map<?, Object> values = reader.getNodeValues(
				DocumentHelper.parseText("<v:file xmlns:v=\"urn:v\"><data>aGk=</data><hash/></v:file>"));
		IBinaryObject data = (IBinaryObject) values.get(reader.getNode("file$data"));
		// The binary value takes its name from the element it was read from.
		assertEquals("data", data.getName());
		// The same bytes come back as hex "6869" or as base64 "aGk=", depending on the target
		// type.
		assertEquals("6869", Binaries.toString(data, XsdBaseType.HEXBINARY));
		assertEquals("aGk=", XsdBaseTypeConverters.toStringValue(XsdBaseType.BASE64BINARY, data));
		// The empty hash element yields no hex text; the test expects null.
		assertNull(Binaries.toString((IBinaryObject) values.get(reader.getNode("file$hash")), XsdBaseType.HEXBINARY));
		// Hex text converts to a binary object, which re-encodes as the same base64 text as the
		// data element.
		IBinaryObject hex = (IBinaryObject) XsdBaseTypeConverters.toJavaValue(XsdBaseType.HEXBINARY, "6869");
		assertEquals("aGk=", Binaries.toString(hex, XsdBaseType.BASE64BINARY));
	}
}
