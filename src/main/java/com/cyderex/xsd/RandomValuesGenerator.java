/*
 * Produces a sample Java value for each XSD built-in base type. A static map sends each type to
 * one of four shared generators (generic, numeric, date/time and string). Each generator picks its
 * value by testing the type in a chain of comparisons. An instance keeps a per-type cache, so
 * repeated calls for one type return the same value until clearCachedValues runs. generateString
 * turns that value into text through XsdBaseTypeConverters.
 */
package com.cyderex.xsd;

import com.cyderex.xsd.objects.IBinaryObject;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.Month;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.RandomUtils;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class RandomValuesGenerator {
	
	/**
	 * Word pool for the string-like types. STRING, NAME, NCNAME and NORMALIZEDSTRING pick one
	 * word, NMTOKEN upper-cases it, QNAME capitalizes and prefixes it, and TOKEN joins two words
	 * with a space.
	 */
	private static final String[] STRINGS = { "foo", "bar", "baz", "qux", "quux", "garply", "waldo", "fred", "plugh", "xyzzy",
			"thud", "abc" };
	
	/**
	 * One instance is returned for both BASE64BINARY and HEXBINARY by every generator instance.
	 * Its 30 alphanumeric characters are fixed when the class loads, and each getInputStream call
	 * opens a new stream over them, so the content can be read more than once.
	 */
	private static final IBinaryObject SAMPLE_BINARY_OBJECT = new IBinaryObject() {
		private String value = RandomStringUtils.randomAlphanumeric(30);
		@Override public String getName() { return "test.txt"; }
		@Override public InputStream getInputStream() throws Exception { return IOUtils.toInputStream(value); }
	};
	
	/**
	 * Filled once by the static block below. A base type that has no entry makes generate return
	 * null.
	 */
	private static Map<XsdBaseType, ValueGenerator> GENERATORS = new HashMap<XsdBaseType, RandomValuesGenerator.ValueGenerator>();
	
	static {
		GenericTypeGenerator genericTypeGenerator = new GenericTypeGenerator();
		GENERATORS.put(XsdBaseType.ANYSIMPLETYPE, genericTypeGenerator);
		GENERATORS.put(XsdBaseType.ANYTYPE, genericTypeGenerator);
		GENERATORS.put(XsdBaseType.ANYURI, genericTypeGenerator);
		GENERATORS.put(XsdBaseType.BASE64BINARY, genericTypeGenerator);
		GENERATORS.put(XsdBaseType.BOOLEAN, genericTypeGenerator);
		GENERATORS.put(XsdBaseType.HEXBINARY, genericTypeGenerator);

		NumericGenerator numericGenerator = new NumericGenerator();
		GENERATORS.put(XsdBaseType.BYTE, numericGenerator);
		GENERATORS.put(XsdBaseType.DECIMAL, numericGenerator);
		GENERATORS.put(XsdBaseType.DOUBLE, numericGenerator);
		GENERATORS.put(XsdBaseType.FLOAT, numericGenerator);
		GENERATORS.put(XsdBaseType.INT, numericGenerator);
		GENERATORS.put(XsdBaseType.INTEGER, numericGenerator);
		GENERATORS.put(XsdBaseType.LONG, numericGenerator);
		GENERATORS.put(XsdBaseType.NEGATIVEINTEGER, numericGenerator);
		GENERATORS.put(XsdBaseType.NONNEGATIVEINTEGER, numericGenerator);
		GENERATORS.put(XsdBaseType.NONPOSITIVEINTEGER, numericGenerator);
		GENERATORS.put(XsdBaseType.POSITIVEINTEGER, numericGenerator);
		GENERATORS.put(XsdBaseType.SHORT, numericGenerator);
		GENERATORS.put(XsdBaseType.UNSIGNEDBYTE, numericGenerator);
		GENERATORS.put(XsdBaseType.UNSIGNEDINT, numericGenerator);
		GENERATORS.put(XsdBaseType.UNSIGNEDLONG, numericGenerator);
		GENERATORS.put(XsdBaseType.UNSIGNEDSHORT, numericGenerator);
		
		DateTimeGenerator dateTimeGenerator = new DateTimeGenerator();
		GENERATORS.put(XsdBaseType.DATE, dateTimeGenerator);
		GENERATORS.put(XsdBaseType.DATETIME, dateTimeGenerator);
		GENERATORS.put(XsdBaseType.DURATION, dateTimeGenerator);
		GENERATORS.put(XsdBaseType.GDAY, dateTimeGenerator);
		GENERATORS.put(XsdBaseType.GMONTH, dateTimeGenerator);
		GENERATORS.put(XsdBaseType.GMONTHDAY, dateTimeGenerator);
		GENERATORS.put(XsdBaseType.GYEAR, dateTimeGenerator);
		GENERATORS.put(XsdBaseType.GYEARMONTH, dateTimeGenerator);
		GENERATORS.put(XsdBaseType.TIME, dateTimeGenerator);
		
		StringGenerator stringGenerator = new StringGenerator();
		GENERATORS.put(XsdBaseType.ENTITIES, stringGenerator);
		GENERATORS.put(XsdBaseType.ENTITY, stringGenerator);
		GENERATORS.put(XsdBaseType.ID, stringGenerator);
		GENERATORS.put(XsdBaseType.IDREF, stringGenerator);
		GENERATORS.put(XsdBaseType.IDREFS, stringGenerator);
		GENERATORS.put(XsdBaseType.LANGUAGE, stringGenerator);
		GENERATORS.put(XsdBaseType.NAME, stringGenerator);
		GENERATORS.put(XsdBaseType.NCNAME, stringGenerator);
		GENERATORS.put(XsdBaseType.NMTOKEN, stringGenerator);
		GENERATORS.put(XsdBaseType.NMTOKENS, stringGenerator);
		GENERATORS.put(XsdBaseType.NORMALIZEDSTRING, stringGenerator);
		GENERATORS.put(XsdBaseType.NOTATION, stringGenerator);
		GENERATORS.put(XsdBaseType.QNAME, stringGenerator);
		GENERATORS.put(XsdBaseType.STRING, stringGenerator);
		GENERATORS.put(XsdBaseType.TOKEN, stringGenerator);
	}
	
	/**
	 * Holds the first value made for each type, per instance, so a type keeps one value until
	 * clearCachedValues empties the map.
	 */
	private Map<XsdBaseType, Object> cache = new HashMap<XsdBaseType, Object>();
	
	public String generateString(XsdBaseType baseType) {
		Object value = generate(baseType);
		try {
			// A null from the converter becomes "". If conversion throws, ObjectUtils.toString
			// gives "" for null and the value's toString otherwise.
			return StringUtils.defaultString(XsdBaseTypeConverters.toStringValue(baseType, value));
		} catch(Exception e) {
			return ObjectUtils.toString(value);
		}
	}
	
	
	public Object generate(XsdBaseType baseType) {
		// A null here means either the type was never generated or its generator gave null. In the
		// second case the stored null reads back as null, so the generator runs again on every
		// call.
		Object value = cache.get(baseType);
		if(value == null) {
			ValueGenerator valueGenerator = GENERATORS.get(baseType);
			if(valueGenerator == null) {
				// Nothing is cached for an unregistered type.
				return null;
			}
			value = valueGenerator.generate(baseType);
			cache.put(baseType, value);
		}
		return value;
	}
	
	public void clearCachedValues() {
		cache.clear();
	}

	
	/**
	 * Each subclass returns a value for the types it handles and null for any other type.
	 */
	private static abstract class ValueGenerator {
		abstract Object generate(XsdBaseType baseType);
	}
	
	
	private static class NumericGenerator extends ValueGenerator {
		@Override
		Object generate(XsdBaseType baseType) {
			if(XsdBaseType.BYTE == baseType) {
				// nextInt(n) yields 0 to n-1, so this is 0 to 126; the UNSIGNEDBYTE branch uses
				// the same range.
				return RandomUtils.nextInt(Byte.MAX_VALUE);
			}
			if(XsdBaseType.DECIMAL == baseType) {
				// Built from a double in [0, 100), so the BigDecimal carries the double's full
				// binary expansion, often dozens of digits.
				return new BigDecimal(RandomUtils.nextDouble() * 100);
			}
			if(XsdBaseType.DOUBLE == baseType) {
				return RandomUtils.nextDouble() * 100;
			}
			if(XsdBaseType.FLOAT == baseType) {
				return RandomUtils.nextFloat() * 100;
			}
			if(XsdBaseType.INT == baseType) {
				return RandomUtils.nextInt();
			}
			if(XsdBaseType.INTEGER == baseType) {
				return RandomUtils.nextInt();
			}
			if(XsdBaseType.LONG == baseType) {
				return RandomUtils.nextLong();
			}
			if(XsdBaseType.NEGATIVEINTEGER == baseType) {
				// nextInt() is never negative, so this is always below zero.
				return -RandomUtils.nextInt() - 1;
			}
			if(XsdBaseType.NONNEGATIVEINTEGER == baseType) {
				return RandomUtils.nextInt();
			}
			if(XsdBaseType.NONPOSITIVEINTEGER == baseType) {
				// nextInt() is not negative, so negating its absolute value gives a number from
				// zero downward.
				return -Math.abs(RandomUtils.nextInt());
			}
			if(XsdBaseType.POSITIVEINTEGER == baseType) {
				// Adding one to a non-negative draw keeps the result at 1 or more.
				return RandomUtils.nextInt() + 1;
			}
			if(XsdBaseType.UNSIGNEDBYTE == baseType) {
				return RandomUtils.nextInt(Byte.MAX_VALUE);
			}
			if(XsdBaseType.UNSIGNEDINT == baseType) {
				return RandomUtils.nextInt();
			}
			if(XsdBaseType.UNSIGNEDLONG == baseType) {
				return RandomUtils.nextLong();
			}
			if(XsdBaseType.UNSIGNEDSHORT == baseType || XsdBaseType.SHORT == baseType) {
				// SHORT and UNSIGNEDSHORT share the range 0 to 32766.
				return RandomUtils.nextInt(Short.MAX_VALUE);
			}
			// Reached only by a type that is mapped to this generator but matches none of the
			// branches above.
			return null;
		}
	}
	
	
	private static class DateTimeGenerator extends ValueGenerator {
		@Override
		Object generate(XsdBaseType baseType) {
			if(XsdBaseType.DATE == baseType) {
				// DATE, DATETIME and TIME all read the current clock, so the value is the moment
				// of first generation and stays fixed while it is cached.
				return new Date(System.currentTimeMillis());
			}
			if(XsdBaseType.DATETIME == baseType) {
				return new Timestamp(System.currentTimeMillis());
			}
			if(XsdBaseType.TIME == baseType) {
				return new Time(System.currentTimeMillis());
			}
			if(XsdBaseType.GDAY == baseType) {
				// Day 1 to 31, padded to two digits: 5 gives "---05" and 17 gives "---17".
				int value = RandomUtils.nextInt(31) + 1;
				if(value<10) {
					return "---0" + value;
				}
				return "---" + value;
			}
			if(XsdBaseType.GMONTH == baseType) {
				// Month 1 to 12, padded: 4 gives "--04" and 11 gives "--11".
				int value = RandomUtils.nextInt(12) + 1;
				if(value<10) {
					return "--0" + value;
				}
				return "--" + value;
			}
			if(XsdBaseType.GMONTHDAY == baseType) {
				// Reuses the GMONTH branch, which always returns a String, then appends the day.
				// For example "--03" plus day 7 gives "--03-07". The day stays within the month's
				// length, 29 for February.
				String month = (String) generate(XsdBaseType.GMONTH);
				// substring(2) strips the leading "--", so "--02" parses to 2 and Month.of(2)
				// gives February.
				int value = RandomUtils.nextInt(Month.of(Integer.parseInt(month.substring(2))).maxLength()) + 1;
				if(value<10) {
					return month + "-0" + value;
				}
				return month + "-" + value;
			}
			if(XsdBaseType.GYEAR == baseType) {
				// Year 1980 to 2179, always four digits.
				return Integer.toString(1980+RandomUtils.nextInt(200));
			}
			if(XsdBaseType.GYEARMONTH == baseType) {
				// Same year range as GYEAR. For example, year 2001 and month 4 give "2001-04".
				String year = Integer.toString(1980+RandomUtils.nextInt(200));
				int value = RandomUtils.nextInt(12) + 1;
				if(value<10) {
					return year + "-0" + value;
				}
				return year + "-" + value;
			}
			// DURATION is mapped to this generator but matches no branch, so it ends here with
			// null.
			return null;
		}
	}
	
	
	private static class StringGenerator extends ValueGenerator {
		@Override
		Object generate(XsdBaseType baseType) {
			if(XsdBaseType.STRING == baseType) {
				// Uniform pick from STRINGS. NAME, NCNAME and NORMALIZEDSTRING below draw the same
				// way.
				return STRINGS[RandomUtils.nextInt(STRINGS.length)];
			}
			if(XsdBaseType.ENTITIES == baseType || XsdBaseType.ENTITY == baseType) {
				return null;
			}
			if(XsdBaseType.ID == baseType) {
				// Gives "id1" to "id100".
				return "id" + (RandomUtils.nextInt(100)+1);
			}
			if(XsdBaseType.IDREF == baseType || XsdBaseType.IDREFS == baseType) {
				return null;
			}
			if(XsdBaseType.LANGUAGE == baseType) {
				Locale[] locales = Locale.getAvailableLocales();
				// A language tag joins its parts with hyphens, for example "en-US"; the root
				// locale gives "und".
				return locales[RandomUtils.nextInt(locales.length)].toLanguageTag();
			}
			if(XsdBaseType.NAME == baseType) {
				return STRINGS[RandomUtils.nextInt(STRINGS.length)];
			}
			if(XsdBaseType.NCNAME == baseType) {
				return STRINGS[RandomUtils.nextInt(STRINGS.length)];
			}
			if(XsdBaseType.NMTOKEN == baseType) {
				return STRINGS[RandomUtils.nextInt(STRINGS.length)].toUpperCase();
			}
			if(XsdBaseType.NMTOKENS == baseType) {
				return null;
			}
			if(XsdBaseType.NORMALIZEDSTRING == baseType) {
				return STRINGS[RandomUtils.nextInt(STRINGS.length)];
			}
			if(XsdBaseType.NOTATION == baseType) {
				return null;
			}
			if(XsdBaseType.QNAME == baseType) {
				return "ns:" + StringUtils.capitalize(STRINGS[RandomUtils.nextInt(STRINGS.length)]);
			}
			if(XsdBaseType.TOKEN == baseType) {
				// Two independent draws, so the same word can appear twice, for example "foo foo".
				return STRINGS[RandomUtils.nextInt(STRINGS.length)] + " " + STRINGS[RandomUtils.nextInt(STRINGS.length)];
			}
			return null;
		}
	}
	
	
	private static class GenericTypeGenerator extends ValueGenerator {
		@Override
		Object generate(XsdBaseType baseType) {
			if(XsdBaseType.ANYSIMPLETYPE == baseType) {
				// Gives "abc0" to "abc999".
				return "abc" + RandomUtils.nextInt(1000);
			}
			if(XsdBaseType.ANYTYPE == baseType) {
				// A new dom4j document is created on each call, and the returned element is the
				// root of that document, named FooBar.
				Element element = DocumentFactory.getInstance().createDocument().addElement("FooBar");
				element.setText("abc" + RandomUtils.nextInt(1000));
				return element;
			}
			if(XsdBaseType.ANYURI == baseType) {
				return "http://www.foo.bar";
			}
			if(XsdBaseType.BASE64BINARY == baseType) {
				return SAMPLE_BINARY_OBJECT;
			}
			if(XsdBaseType.BOOLEAN == baseType) {
				// Boxed Boolean.
				return RandomUtils.nextBoolean();
			}
			if(XsdBaseType.HEXBINARY == baseType) {
				return SAMPLE_BINARY_OBJECT;
			}
			return null;
		}
	}

}
