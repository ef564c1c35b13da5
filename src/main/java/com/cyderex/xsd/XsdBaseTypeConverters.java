/*
 * Converts between Java values and the text forms of XSD base types, using a converter chosen per
 * base type from a fixed map built once in the static initializer. toStringValue and toJavaValue
 * look up that map and fall back to a pass-through converter for any type not in it. The date,
 * time and timestamp converters are single shared instances whose format flags are changed by the
 * two static setters, so a setter call alters every later conversion in the process.
 * Sign-restricted integer types wrap the one integer converter in a SignFixer that rewrites the
 * sign text around it.
 */
package com.cyderex.xsd;

import com.cyderex.xsd.objects.IBinaryObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public final class XsdBaseTypeConverters {
	/**
	 * Used for any base type with no map entry, including a null base type, since
	 * HashMap.get(null) just returns null here.
	 */
	private static final IConverter DEFAULT_CONVERTER = new DefaultConverter();

	private static final Map<XsdBaseType, IConverter> CONVERTERS;

	/**
	 * Kept as typed fields, not only map entries, so the static setters can reach their flags.
	 */
	private static final DateConverter DATE_CONVERTER = new DateConverter();

	private static final TimeConverter TIME_CONVERTER = new TimeConverter();

	private static final TimestampConverter TIMESTAMP_CONVERTER = new TimestampConverter();

	static {
		Map<XsdBaseType, IConverter> temp = new HashMap<XsdBaseType, IConverter>();
		temp.put(XsdBaseType.DATE, DATE_CONVERTER);
		temp.put(XsdBaseType.TIME, TIME_CONVERTER);
		temp.put(XsdBaseType.DATETIME, TIMESTAMP_CONVERTER);

		temp.put(XsdBaseType.HEXBINARY, new BinaryConverter(XsdBaseType.HEXBINARY));
		temp.put(XsdBaseType.BASE64BINARY, new BinaryConverter(XsdBaseType.BASE64BINARY));

		// The integer converter holds no state, so one instance serves several base types.
		IConverter intConverter = new IntegerConverter();
		temp.put(XsdBaseType.BYTE, intConverter);
		temp.put(XsdBaseType.SHORT, intConverter);
		temp.put(XsdBaseType.INT, intConverter);
		temp.put(XsdBaseType.INTEGER, intConverter);
		temp.put(XsdBaseType.LONG, intConverter);

		// The second argument selects the sign rule in fixSign: -2 negative, -1 non-positive, 0
		// and 1 drop the sign, 2 positive.
		temp.put(XsdBaseType.NEGATIVEINTEGER, new SignFixer(intConverter, -2));
		temp.put(XsdBaseType.NONNEGATIVEINTEGER, new SignFixer(intConverter, 1));
		temp.put(XsdBaseType.NONPOSITIVEINTEGER, new SignFixer(intConverter, -1));
		temp.put(XsdBaseType.POSITIVEINTEGER, new SignFixer(intConverter, 2));
		temp.put(XsdBaseType.UNSIGNEDBYTE, new SignFixer(intConverter, 0));
		temp.put(XsdBaseType.UNSIGNEDINT, new SignFixer(intConverter, 0));
		temp.put(XsdBaseType.UNSIGNEDLONG, new SignFixer(intConverter, 0));
		temp.put(XsdBaseType.UNSIGNEDSHORT, new SignFixer(intConverter, 0));

		temp.put(XsdBaseType.DOUBLE, new FloatConverter(XsdBaseType.DOUBLE));
		temp.put(XsdBaseType.FLOAT, new FloatConverter(XsdBaseType.FLOAT));

		temp.put(XsdBaseType.BOOLEAN, new BooleanConverter());

		// Wrapped read-only so no caller can swap converters after class initialisation.
		CONVERTERS = Collections.unmodifiableMap(temp);
	}

	private XsdBaseTypeConverters() {
	}

	/**
	 * Changes the shared TIMESTAMP_CONVERTER, so it affects every DATETIME conversion afterwards,
	 * not just the caller's.
	 */
	public static void setDateTimeFormatWithTimeZone(boolean formatWithTimeZone) {
		TIMESTAMP_CONVERTER.formatWithTimeZone = formatWithTimeZone;
	}

	/**
	 * When true, Date values are written as epoch milliseconds, and any non-Date value must read
	 * as a number or toString throws IllegalArgumentException.
	 */
	public static void setUseNumericFormatForDateTime(boolean numericFormat) {
		DATE_CONVERTER.numericFormat = numericFormat;
		TIME_CONVERTER.numericFormat = numericFormat;
		TIMESTAMP_CONVERTER.numericFormat = numericFormat;
	}

	public static String toStringValue(XsdBaseType baseType, Object value) throws Exception {
		IConverter converter = CONVERTERS.get(baseType);
		if (converter == null) {
			converter = DEFAULT_CONVERTER;
		}
		return converter.toString(value);
	}

	public static Object toJavaValue(XsdBaseType baseType, String value) throws Exception {
		IConverter converter = CONVERTERS.get(baseType);
		if (converter == null) {
			converter = DEFAULT_CONVERTER;
		}
		return converter.toJava(value);
	}

	/**
	 * Each converter handles both directions: toString for output text and toJava for parsing
	 * input text.
	 */
	private interface IConverter {
		String toString(Object value);

		Object toJava(String value) throws Exception;
	}

	private static class DefaultConverter implements IConverter {

		@Override
		public String toString(Object value) {
			// ObjectUtils.toString turns null into an empty string rather than "null".
			return ObjectUtils.toString(value);
		}

		@Override
		public Object toJava(String value) throws Exception {
			return value;
		}
	}

	private static class DateConverter extends DefaultConverter {
		private boolean numericFormat = false;
		@Override
		public String toString(Object value) {
			if (value instanceof Date) {
				if (numericFormat)
					return Long.toString(((Date) value).getTime());
				// Formatting is delegated to DateTime, which chooses the date-only text form.
				return DateTime.formatDate((Date) value);
			} else {
				// Non-Date values, such as preformatted text, pass through unchanged unless
				// numeric mode demands a number.
				String str = super.toString(value);
				if(numericFormat && !NumberUtils.isNumber(str))
					throw new IllegalArgumentException("Incompatible numeric type value '" + str + "'");
				return str;
			}
		}

		@Override
		public Object toJava(String value) throws Exception {
			// Blank input, including whitespace only, yields null rather than a parse error.
			if(StringUtils.isBlank(value))
				return null;
			return DateTime.parseDate(value);
		}
	}

	private static class TimeConverter extends DefaultConverter {
		private boolean numericFormat = false;
		@Override
		public String toString(Object value) {
			if (value instanceof Date) {
				if (numericFormat)
					return Long.toString(((Date) value).getTime());
				return DateTime.formatTime((Date) value);
			} else {
				String str = super.toString(value);
				if(numericFormat && !NumberUtils.isNumber(str))
					throw new IllegalArgumentException("Incompatible numeric type value '" + str + "'");
				return str;
			}
		}

		@Override
		public Object toJava(String value) throws Exception {
			return StringUtils.isBlank(value) ? null : DateTime.parseTime(value);
		}
	}

	private static class TimestampConverter extends DefaultConverter {
		private boolean formatWithTimeZone = true;
		private boolean numericFormat = false;

		@Override
		public String toString(Object value) {
			// Text is parsed first so that a date string is re-emitted in this converter's own
			// format; if parsing fails, the original text is returned as it is.
			if (value instanceof String) {
				try {
					value = toJava((String) value);
				} catch (Throwable e) {
					return super.toString(value);
				}
			}
			if (value instanceof Date) {
				if (numericFormat)
					return Long.toString(((Date) value).getTime());
				// formatWithTimeZone starts true and is changed only through
				// setDateTimeFormatWithTimeZone.
				return DateTime.formatDatetime((Date) value, formatWithTimeZone);
			} else {
				String str = super.toString(value);
				if(numericFormat && !NumberUtils.isNumber(str))
					throw new IllegalArgumentException("Incompatible numeric type value '" + str + "'");
				return str;

			}
		}

		@Override
		public Object toJava(String value) throws Exception {
			return StringUtils.isBlank(value) ? null : DateTime.parseDatetime(value);
		}
	}

	static class BinaryConverter extends DefaultConverter {
		final XsdBaseType baseType;

		public BinaryConverter(XsdBaseType baseType) {
			super();
			this.baseType = baseType;
		}

		@Override
		public String toString(Object value) {
			if (value instanceof IBinaryObject) {
				try {
					// Any failure while encoding is wrapped in an unchecked ConversionException
					// naming the target base type.
					return Binaries.toString((IBinaryObject) value, baseType);
				} catch (Exception e) {
					throw new ConversionException("An error occurred converting binary object to " + baseType.name, e);
				}
			}
			return super.toString(value);
		}

		@SuppressWarnings("deprecation")
		@Override
		public Object toJava(final String value) throws Exception {
			if (StringUtils.isBlank(value))
				return null;
			// Decoding is lazy: the text is decoded again on each getInputStream call, so bad
			// input surfaces only when the stream is requested. The name is always null.
			return new IBinaryObject() {
				public String getName() {
					return null;
				}

				public InputStream getInputStream() throws Exception {
					return new ByteArrayInputStream(Binaries.getBytes(value, baseType));
				}
			};
		}
	}

	private static class IntegerConverter extends DefaultConverter {
		@Override
		public String toString(Object value) {
			// BigDecimal and BigInteger values may lie outside the long range, so they go
			// through their text.
			if (value instanceof Number && !(value instanceof BigDecimal || value instanceof BigInteger))
				return Long.toString(((Number) value).longValue());
			if (value != null)
				try {
					// Text goes through BigDecimal so fractions are truncated and exponents
					// accepted: "12.9" gives "12", "1e3" gives "1000".
					return new BigDecimal(value.toString()).toBigInteger().toString();
				} catch (NumberFormatException e) {
					// Text BigDecimal rejects but Double accepts, such as "NaN", is converted via
					// Double.longValue, which gives "0" for NaN.
					return Long.toString(new Double(value.toString()).longValue());
				}
			return super.toString(value);
		}

		@Override
		public Object toJava(String value) throws Exception {
			if (StringUtils.isBlank(value))
				return null;
			// Leading zeros are stripped down to one digit: "007" becomes "7" and "0" stays "0".
			while (value.startsWith("0") && value.length() > 1) {
				value = value.substring(1);
			}
			// Tries the smallest type first: "42" gives Integer, "3000000000" gives Long, "1.5"
			// gives BigDecimal. If all fail, the Integer parse error is rethrown.
			try {
				return Integer.parseInt(value);
			} catch (NumberFormatException e) {
				try {
					return Long.parseLong(value);
				} catch (NumberFormatException e1) {
					try {
						return new BigDecimal(value);
					} catch (NumberFormatException e2) {
						throw e;
					}
				}
			}
		}
	}

	private static class FloatConverter extends DefaultConverter {
		final XsdBaseType baseType;

		public FloatConverter(XsdBaseType baseType) {
			super();
			this.baseType = baseType;
		}

		@Override
		public String toString(Object value) {
			// Number values, including BigDecimal, keep their own toString form without
			// conversion.
			if (value instanceof Number)
				return value.toString();
			if (value != null)
				try {
					// DOUBLE text goes through Double. FLOAT text goes through Float, so precision
					// can drop: "3.14159265358979" becomes "3.1415927".
					if (XsdBaseType.DOUBLE == baseType)
						return new Double(value.toString()).toString();
					return new Float(value.toString()).toString();
				} catch (NumberFormatException e) {
					try {
						return new Double(value.toString()).toString();
					} catch (NumberFormatException e1) {
						return new BigDecimal(value.toString()).toString();
					}
				}
			return super.toString(value);
		}

		@Override
		public Object toJava(String value) throws Exception {
			if (StringUtils.isBlank(value))
				return null;
			// Stripping zeros leaves ".5" from "0.5", which Double.parseDouble and
			// Float.parseFloat still accept.
			while (value.startsWith("0") && value.length() > 1) {
				value = value.substring(1);
			}
			// DOUBLE values come back as Double and FLOAT values as Float.
			try {
				if (XsdBaseType.DOUBLE == baseType)
					return Double.parseDouble(value);
				return Float.parseFloat(value);
			} catch (NumberFormatException e) {
				// The later attempts return Double or BigDecimal even for FLOAT; if all fail, the
				// first parse error is rethrown.
				try {
					return Double.parseDouble(value);
				} catch (NumberFormatException e1) {
					try {
						return new BigDecimal(value);
					} catch (NumberFormatException e2) {
						throw e;
					}
				}
			}
		}
	}

	private static class SignFixer extends DefaultConverter {
		private final IConverter delegated;
		private final int sign;

		public SignFixer(IConverter delegated, int sign) {
			super();
			this.delegated = delegated;
			this.sign = sign;
		}

		@Override
		public String toString(Object value) {
			// The sign is fixed after delegating on output and before delegating on input, so the
			// integer converter only ever sees the corrected text.
			return fixSign(delegated.toString(value));
		}

		@Override
		public Object toJava(String value) throws Exception {
			return delegated.toJava(fixSign(value));
		}

		/**
		 * Any leading sign is removed, then the rule is applied. For NEGATIVEINTEGER, "5" and "+5"
		 * both become "-5".
		 */
		private String fixSign(String value) {
			// Blank text is returned unchanged so the delegate can map it to null.
			if (StringUtils.isBlank(value))
				return value;
			switch (sign) {
			case 1:
				value = StringUtils.removeStart(value, "+");
				value = StringUtils.removeStart(value, "-");
				break;
			case -1:
				value = StringUtils.removeStart(value, "+");
				value = StringUtils.removeStart(value, "-");
				// Zero keeps no minus sign: "-0" becomes "0" for NONPOSITIVEINTEGER.
				if (!value.equals("0"))
					value = '-' + value;
				break;
			case 0:
				value = StringUtils.removeStart(value, "+");
				value = StringUtils.removeStart(value, "-");
				break;

			case 2:
				value = StringUtils.removeStart(value, "+");
				value = StringUtils.removeStart(value, "-");
				// Only the exact text "0" is rejected; other text passes through to the delegate.
				if (value.equals("0"))
					throw new IllegalArgumentException("The value must be not equals to zero");
				break;
			case -2:
				value = StringUtils.removeStart(value, "+");
				value = StringUtils.removeStart(value, "-");
				if (value.equals("0"))
					throw new IllegalArgumentException("The value must be not equals to zero");
				value = '-' + value;
				break;
			}
			return value;
		}
	}

	private static class BooleanConverter extends DefaultConverter {
		/**
		 * "1" and "0" are checked first because BooleanUtils.toBoolean accepts words like "true",
		 * "yes" and "on" and treats any other text, including "1", as false.
		 */
		private static final Set<String> TRUE_VALUES = new HashSet<String>(Arrays.asList("1"));
		private static final Set<String> FALSE_VALUES = new HashSet<String>(Arrays.asList("0"));

		@Override
		public String toString(Object value) {
			// Null and the empty string both map to null instead of "false".
			if (value == null || "".equals(value))
				return null;
			// Only the String "1" matches here; an Integer 1 misses the set and falls through to
			// BooleanUtils.
			if (TRUE_VALUES.contains(value))
				return Boolean.TRUE.toString();
			if (FALSE_VALUES.contains(value))
				return Boolean.FALSE.toString();
			return Boolean.toString(BooleanUtils.toBoolean(value.toString()));
		}

		@Override
		public Object toJava(String value) throws Exception {
			if (StringUtils.isBlank(value))
				return null;
			if (TRUE_VALUES.contains(value))
				return Boolean.TRUE;
			if (FALSE_VALUES.contains(value))
				return Boolean.FALSE;
			return BooleanUtils.toBoolean(value);
		}
	}
}
