/*
 * Each nested subclass checks a string value against one family of schema simple types, usually by
 * trying to parse it. It returns an error message keyed by a message code, or null when the value
 * is accepted. Null or empty input is never rejected: the numeric checkers parse it as "0", and
 * the date, time, timestamp and boolean checkers return null before parsing. Only the integer
 * checker reads the passed base type, which it uses to apply sign rules; the others ignore it.
 */
package com.cyderex.xsd.validation;

import com.cyderex.xsd.DateTime;
import com.cyderex.xsd.XsdBaseType;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Validates the XML Schema simple types.
 */
public abstract class BaseTypeValidator {

	/**
	 * Returns null when the value passes, otherwise an error whose code names the failed rule;
	 * baseType lets one checker serve several related types.
	 */
	public abstract XsdErrorMessage validate(String value, XsdBaseType baseType);

	public static final class StringValidator extends BaseTypeValidator {

		@Override
		public XsdErrorMessage validate(String value, XsdBaseType baseType) {
			// Every string is accepted here; string limits come only from the facets checked in
			// SimpleTypeValidator.
			return null;
		}
	}

	public static final class IntegerValidator extends BaseTypeValidator {

		@Override
		public XsdErrorMessage validate(String value, XsdBaseType baseType) {
			try {
				// An empty or null value parses as "0", which passes every sign check below, while
				// a given zero is neither positive nor negative; text outside the int range or not
				// a whole number is reported as an invalid integer.
				int intValue = Integer.parseInt(StringUtils.defaultIfEmpty(value, "0"));
				if (baseType == XsdBaseType.POSITIVEINTEGER) {
					// For example, "0" fails here while "" passes as the default zero.
					if (intValue < 0 || intValue == 0 && StringUtils.isNotEmpty(value)) {
						return new XsdErrorMessage("xsd.positive.value");
					}
				} else if (baseType == XsdBaseType.NONNEGATIVEINTEGER) {
					if (intValue < 0) {
						return new XsdErrorMessage("xsd.positive.value");
					}
				} else if (baseType == XsdBaseType.NEGATIVEINTEGER) {
					if (intValue > 0 || intValue == 0 && StringUtils.isNotEmpty(value)) {
						return new XsdErrorMessage("xsd.negative.value");
					}
				} else if (baseType == XsdBaseType.NONPOSITIVEINTEGER) {
					if (intValue > 0) {
						return new XsdErrorMessage("xsd.negative.value");
					}
				}

				return null;
			} catch (Exception e) {
				return new XsdErrorMessage("xsd.invalid.integer");
			}
		}
	}

	public static final class FloatValidator extends BaseTypeValidator {

		@Override
		public XsdErrorMessage validate(String value, XsdBaseType baseType) {
			try {
				// Only whether the text parses is checked; the result is discarded, so no range or
				// precision limit applies, and Double.parseDouble also accepts forms such as "NaN"
				// and "1e3".
				Double.parseDouble(StringUtils.defaultIfEmpty(value, "0"));
				return null;
			} catch (Exception e) {
				return new XsdErrorMessage("xsd.invalid.float");
			}
		}
	}

	public static final class DecimalValidator extends BaseTypeValidator {

		@Override
		public XsdErrorMessage validate(String value, XsdBaseType baseType) {
			try {
				// BigDecimal accepts exponent notation such as "1E+3", so such text passes as a
				// decimal.
				new BigDecimal(StringUtils.defaultIfEmpty(value, "0"));
				return null;
			} catch (Exception e) {
				return new XsdErrorMessage("xsd.invalid.decimal");
			}
		}
	}

	public static final class DateValidator extends BaseTypeValidator {

		@Override
		public XsdErrorMessage validate(String value, XsdBaseType baseType) {
			// A blank value counts as absent and is accepted without parsing; the time and
			// timestamp checkers below do the same.
			if (StringUtils.isBlank(value)) {
				return null;
			}
			
			try {
				// The parsed result is discarded; any exception thrown by DateTime becomes the
				// invalid-date message.
				DateTime.parseDate(value);
				return null;
			} catch (Exception e) {
				return new XsdErrorMessage("xsd.invalid.date");
			}
		}
	}

	public static final class TimeValidator extends BaseTypeValidator {

		@Override
		public XsdErrorMessage validate(String value, XsdBaseType baseType) {
			if (StringUtils.isBlank(value)) {
				return null;
			}
			
			try {
				DateTime.parseTime(value);
				return null;
			} catch (Exception e) {
				return new XsdErrorMessage("xsd.invalid.time");
			}
		}
	}

	public static final class TimestampValidator extends BaseTypeValidator {

		@Override
		public XsdErrorMessage validate(String value, XsdBaseType baseType) {
			if (StringUtils.isBlank(value)) {
				return null;
			}
			
			try {
				DateTime.parseDatetime(value);
				return null;
			} catch (Exception e) {
				return new XsdErrorMessage("xsd.invalid.timestamp");
			}
		}
	}

	public static final class BooleanValidator extends BaseTypeValidator {

		/**
		 * Lexical forms accepted for a boolean; matching is exact and case-sensitive, so "TRUE" or
		 * " true" fail.
		 */
		private static final Set<String> VALID_VALUES;
		static {
			VALID_VALUES = new HashSet<String>();
			VALID_VALUES.add("true");
			VALID_VALUES.add("false");
			VALID_VALUES.add("1");
			VALID_VALUES.add("0");
		}

		@Override
		public XsdErrorMessage validate(String value, XsdBaseType baseType) {
			if (StringUtils.isBlank(value)) {
				return null;
			}
			
			if (!VALID_VALUES.contains(value)) {
				return new XsdErrorMessage("xsd.invalid.boolean");
			}

			return null;
		}
	}

}
