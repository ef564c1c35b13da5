/*
 * Checks a string against one schema simple type. validate first runs the base-type checker chosen
 * by the type's webmlType name, then, if the type is a restriction, walks its facets in order and
 * returns the first failure. Range facets turn both the value and the bound into a BigDecimal,
 * date, time, timestamp or string before comparing. Pattern facets rewrite \p{IsXxx} block
 * references into explicit ranges loaded from a classpath resource, and length and digit facets
 * count characters. Enumeration values are collected during the walk and checked only after every
 * other facet passes.
 */
package com.cyderex.xsd.validation;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaEnumerationFacet;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaFractionDigitsFacet;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaLengthFacet;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaMaxExclusiveFacet;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaMaxInclusiveFacet;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaMaxLengthFacet;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaMinExclusiveFacet;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaMinInclusiveFacet;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaMinLengthFacet;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaNumericFacet;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaPatternFacet;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleTypeContent;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleTypeRestriction;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaTotalDigitsFacet;
import com.cyderex.xsd.DateTime;
import com.cyderex.xsd.XsdBaseType;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.collections.comparators.ComparableComparator;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Validates the XML Schema simple types.
 */
public class SimpleTypeValidator {

	/**
	 * Keyed by XsdBaseType.webmlType; a base type whose name is not registered here skips the base
	 * check entirely.
	 */
	private static final Map<String, BaseTypeValidator> BASE_TYPE_VALIDATORS;
	static {
		BASE_TYPE_VALIDATORS = new HashMap<String, BaseTypeValidator>();
		BASE_TYPE_VALIDATORS.put("string", new BaseTypeValidator.StringValidator());
		BASE_TYPE_VALIDATORS.put("integer", new BaseTypeValidator.IntegerValidator());
		BASE_TYPE_VALIDATORS.put("float", new BaseTypeValidator.FloatValidator());
		BASE_TYPE_VALIDATORS.put("decimal", new BaseTypeValidator.DecimalValidator());
		BASE_TYPE_VALIDATORS.put("date", new BaseTypeValidator.DateValidator());
		BASE_TYPE_VALIDATORS.put("time", new BaseTypeValidator.TimeValidator());
		BASE_TYPE_VALIDATORS.put("timestamp", new BaseTypeValidator.TimestampValidator());
		BASE_TYPE_VALIDATORS.put("boolean", new BaseTypeValidator.BooleanValidator());
	}

	/**
	 * Maps a block name to "start-end" text. If the resource is missing or a line has fewer than
	 * three fields, the exception ends loading and the map keeps whatever was read, so references
	 * to blocks not loaded stay in the pattern as written.
	 */
	private static final Map<String, String> CHARACTER_BLOCKS;
	static {
		CHARACTER_BLOCKS = new HashMap<String, String>();
		InputStream input = null;
		try {
			// A relative name, so the file is looked up in this class's package on the classpath.
			input = SimpleTypeValidator.class.getResourceAsStream("character-blocks.txt");
			for (Object line : IOUtils.readLines(input)) {
				String[] tokens = StringUtils.split(line.toString(), '|');
				// A line with fields A|B|C becomes the entry A mapped to "B-C".
				CHARACTER_BLOCKS.put(tokens[0], tokens[1] + '-' + tokens[2]);
			}
		} catch (Exception e) {
			/* do nothing */
		} finally {
			IOUtils.closeQuietly(input);
		}
	}

	/**
	 * Base types whose values and bounds getComparable turns into BigDecimal.
	 */
	private static final Set<String> NUMBER_TYPES = new HashSet<String>(Arrays.asList("integer", "float", "decimal"));

	private final XmlSchemaSimpleType type;
	private final XmlSchemaCollection schemas;

	public SimpleTypeValidator(XmlSchemaSimpleType type, XmlSchemaCollection schemas) {
		this.type = type;
		this.schemas = schemas;
	}

	/**
	 * Because the base check runs first, a value that fails to parse returns the base error before
	 * any facet is read, and the facet comparisons that follow work on values that passed it.
	 */
	public XsdErrorMessage validate(String value) {
		XmlSchemaSimpleTypeContent content = type.getContent();
		XsdBaseType baseType = XsdBaseType.get(type, schemas);
		XsdErrorMessage errorMsg;
		
		errorMsg = validateBaseType(value, baseType);
		if (errorMsg != null) {
			return errorMsg;
		}

		if (content instanceof XmlSchemaSimpleTypeRestriction) {
			XmlSchemaSimpleTypeRestriction restriction = (XmlSchemaSimpleTypeRestriction) content;
			// The LinkedHashSet keeps the schema's order and drops duplicate values, so the error
			// lists each allowed value once.
			Set<String> enumValues = new LinkedHashSet<String>();

			for (Iterator<?> iterator = restriction.getFacets().getIterator(); iterator.hasNext();) {
				XmlSchemaObject xmlSchemaObject = (XmlSchemaObject) iterator.next();
				if (xmlSchemaObject instanceof XmlSchemaEnumerationFacet) {
					Object enumValue = ((XmlSchemaEnumerationFacet) xmlSchemaObject).getValue();
					if (enumValue != null) enumValues.add(enumValue.toString());
				} else if (xmlSchemaObject instanceof XmlSchemaMaxExclusiveFacet) {
					errorMsg = validateFacet(value, baseType, (XmlSchemaMaxExclusiveFacet) xmlSchemaObject);
				} else if (xmlSchemaObject instanceof XmlSchemaMinExclusiveFacet) {
					errorMsg = validateFacet(value, baseType, (XmlSchemaMinExclusiveFacet) xmlSchemaObject);
				} else if (xmlSchemaObject instanceof XmlSchemaMinInclusiveFacet) {
					errorMsg = validateFacet(value, baseType, (XmlSchemaMinInclusiveFacet) xmlSchemaObject);
				} else if (xmlSchemaObject instanceof XmlSchemaMaxInclusiveFacet) {
					errorMsg = validateFacet(value, baseType, (XmlSchemaMaxInclusiveFacet) xmlSchemaObject);
				} else if (xmlSchemaObject instanceof XmlSchemaPatternFacet) {
					errorMsg = validateFacet(value, (XmlSchemaPatternFacet) xmlSchemaObject);
				} else if (xmlSchemaObject instanceof XmlSchemaNumericFacet) {
					// Length, minLength, maxLength, fractionDigits and totalDigits facets are all
					// told apart inside this overload.
					errorMsg = validateFacet(value, (XmlSchemaNumericFacet) xmlSchemaObject);
				}
				
				// errorMsg is reassigned by each non-enumeration facet; after an enumeration facet
				// it still holds null, because any earlier non-null result has already returned.
				if (errorMsg != null) {
					return errorMsg;
				}
			}
			
			// A null value skips the enumeration check, while an empty string must itself be
			// listed. For example, with values {A, B} and input "C", the message carries values "A
			// B".
			if (value != null && !enumValues.isEmpty() && !enumValues.contains(value)) {
				return new XsdErrorMessage("xsd.invalid.enum").putValue("values", StringUtils.join(enumValues, " "));
			}

		}

		return null;
	}

	private XsdErrorMessage validateBaseType(String value, XsdBaseType baseType) {
		// Lookup is by webmlType name; if no checker is registered for it, the base check passes.
		BaseTypeValidator baseTypeValidator = BASE_TYPE_VALIDATORS.get(baseType.webmlType);
		if (baseTypeValidator != null) return baseTypeValidator.validate(value, baseType);
		return null;
	}

	/**
	 * Value and bound are converted with the same base type so they compare like with like; sign
	 * -1 means the value must lie below the bound, and equality fails because the facet is
	 * exclusive.
	 */
	private XsdErrorMessage validateFacet(String value, XsdBaseType baseType, XmlSchemaMaxExclusiveFacet facet) {
		if (facet.getValue() != null) {
			Comparable<?> c1 = getComparable(value, baseType);
			Comparable<?> c2 = getComparable(ObjectUtils.toString(facet.getValue()), baseType);
			return compare(c1, c2, -1, false, baseType);
		}
		return null;
	}

	/**
	 * Sign 1 means the value must lie above the bound; equality fails because the facet is
	 * exclusive.
	 */
	private XsdErrorMessage validateFacet(String value, XsdBaseType baseType, XmlSchemaMinExclusiveFacet facet) {
		if (facet.getValue() != null) {
			Comparable<?> c1 = getComparable(value, baseType);
			Comparable<?> c2 = getComparable(ObjectUtils.toString(facet.getValue()), baseType);
			return compare(c1, c2, 1, false, baseType);
		}
		return null;
	}

	/**
	 * Equality passes here: for a decimal type, maxInclusive 10 accepts 10 and rejects 10.5.
	 */
	private XsdErrorMessage validateFacet(String value, XsdBaseType baseType, XmlSchemaMaxInclusiveFacet facet) {
		if (facet.getValue() != null) {
			Comparable<?> c1 = getComparable(value, baseType);
			Comparable<?> c2 = getComparable(ObjectUtils.toString(facet.getValue()), baseType);
			return compare(c1, c2, -1, true, baseType);
		}
		return null;
	}

	/**
	 * Equality passes here: minInclusive 0 accepts 0 and rejects -1 for an integer.
	 */
	private XsdErrorMessage validateFacet(String value, XsdBaseType baseType, XmlSchemaMinInclusiveFacet facet) {
		if (facet.getValue() != null) {
			Comparable<?> c1 = getComparable(value, baseType);
			Comparable<?> c2 = getComparable(ObjectUtils.toString(facet.getValue()), baseType);
			return compare(c1, c2, 1, true, baseType);
		}
		return null;
	}

	private XsdErrorMessage validateFacet(String value, XmlSchemaPatternFacet facet) {
		if (facet.getValue() != null) {
			// A null value is matched as the empty string, so a pattern that rejects empty text
			// also rejects null.
			value = StringUtils.defaultString(value);
			String regex = facet.getValue().toString();

			/* replace the \p{IsXxx} character block references with explicit ranges */
			int i = regex.indexOf("\\p{Is");
			// After a replacement, the search restarts where the inserted range begins; after an
			// unknown name, it resumes at that reference's closing brace, leaving the reference
			// untouched.
			while (i > -1) {
				int j = regex.indexOf("}", i);
				// i + 5 skips the five characters "\p{Is", so "\p{IsBasicLatin}" gives the name
				// "BasicLatin".
				String block = regex.substring(i + 5, j);

				if (CHARACTER_BLOCKS.containsKey(block)) {
					String regex1 = regex.substring(0, i);
					String regex2 = regex.substring(j + 1);

					// Brackets are added unless the reference directly follows '[', so a quantifier
					// after it applies to the whole range. Inside a class the range text is inserted
					// as is.
					if (!regex1.endsWith("[")) {
						regex = regex1 + '[' + CHARACTER_BLOCKS.get(block) + ']' + regex2;
					} else {
						// For a block mapped to "S-E", "[\p{IsX}a]" becomes "[S-Ea]", whereas
						// "\p{IsX}+" outside a class becomes "[S-E]+".
						regex = regex1 + CHARACTER_BLOCKS.get(block) + regex2;
					}

					i = regex.indexOf("\\p{Is", regex1.length());
				} else {
					i = regex.indexOf("\\p{Is", j);
				}
			}

			// matches() requires the whole value to match, as XSD patterns are implicitly
			// anchored; the message reports the facet's pattern as written, not the rewritten one.
			if (!Pattern.compile(regex).matcher(value).matches()) {
				return new XsdErrorMessage("xsd.invalid.pattern").putValue("pattern", facet.getValue());
			}
		}

		return null;
	}

	private XsdErrorMessage validateFacet(String value, XmlSchemaNumericFacet facet) {
		if (facet.getValue() == null) {
			return null;
		}
		
		value = StringUtils.defaultString(value);

		// NumberUtils.toInt gives 0 for a facet value that is not an integer, so maxLength would
		// then reject any non-empty value.
		int n = NumberUtils.toInt(facet.getValue().toString());
		if (facet instanceof XmlSchemaLengthFacet) {
			// Lengths are counted in UTF-16 code units, so a character outside the Basic
			// Multilingual Plane counts as two.
			if (value.length() != n) {
				return new XsdErrorMessage("xsd.invalid.length").putValue("length", n);
			}
		} else if (facet instanceof XmlSchemaMaxLengthFacet) {
			if (value.length() > n) {
				return new XsdErrorMessage("xsd.max.length").putValue("length", n);
			}
		} else if (facet instanceof XmlSchemaMinLengthFacet) {
			if (value.length() < n) {
				return new XsdErrorMessage("xsd.min.length").putValue("length", n);
			}
		} else if (facet instanceof XmlSchemaFractionDigitsFacet) {
			// Counts everything after the first '.', so "3.1400" has 4 fraction digits, trailing
			// zeros included.
			int fd = value.indexOf(".") == -1 ? 0 : StringUtils.substringAfter(value, ".").length();
			if (fd > n) {
				return new XsdErrorMessage("xsd.fraction.digits").putValue("digits", n);
			}
		} else if (facet instanceof XmlSchemaTotalDigitsFacet) {
			// Counts every character except '.' and the sign. For example, "-12.5" gives 3.
			int d = StringUtils.replaceChars(value, ".+-", "").length();
			if (d > n) {
				return new XsdErrorMessage("xsd.total.digits").putValue("digits", n);
			}
		}

		return null;
	}

	/**
	 * Empty numbers become 0, and blank dates, times and timestamps become the epoch instant 0, so
	 * an absent value is compared as that default. Any parse failure returns null, which makes
	 * compare skip the facet.
	 */
	private Comparable<? extends Object> getComparable(String value, XsdBaseType baseType) {
		try {
			if (NUMBER_TYPES.contains(baseType.webmlType)) {
				return new BigDecimal(StringUtils.defaultIfEmpty(value, "0"));
			} else if ("date".equals(baseType.webmlType)) {
				return StringUtils.isBlank(value) ? new Date(0) : DateTime.parseDate(value);
			} else if ("time".equals(baseType.webmlType)) {
				return StringUtils.isBlank(value) ? new Time(0) : DateTime.parseTime(value);
			} else if ("timestamp".equals(baseType.webmlType)) {
				return StringUtils.isBlank(value) ? new Timestamp(0) : DateTime.parseDatetime(value);
			} else {
				// Other types, string among them, compare by UTF-16 code, so "10" sorts before
				// "9".
				return value.toString();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * sign is the side of the bound the value must lie on (-1 below, 1 above), and inclusive
	 * allows equality. The message code is built from them: sign 1 without inclusive gives
	 * "xsd.min.exclusive".
	 */
	private XsdErrorMessage compare(Comparable<?> c1, Comparable<?> c2, int sign, boolean inclusive, XsdBaseType baseType) {
		if (c1 == null || c2 == null) {
			return null;
		}
		
		// Strings compare by character difference, so only the sign of the result counts.
		int res = Integer.signum(ComparableComparator.getInstance().compare(c1, c2));
		String comp = sign < 0 ? "max" : "min";
		String restriction = inclusive ? "inclusive" : "exclusive";

		if (res == 0 && inclusive) {
			return null;
		}

		// For example, minExclusive 5 with value 3 gives res -1, which is not 1, so the check
		// fails; with value 5, res is 0 and fails only because the facet is exclusive.
		if ((res == 0 && !inclusive) || res != sign) {
			// java.sql date types extend java.util.Date, so date bounds are formatted back to
			// schema text for the message; if formatting fails, the Date object itself is
			// reported.
			if (c2 instanceof java.util.Date) {
				try {
					if ("date".equals(baseType.webmlType)) {
						c2 = DateTime.formatDate((java.util.Date) c2);
					} else if ("time".equals(baseType.webmlType)) {
						c2 = DateTime.formatTime((java.util.Date) c2);
					} else if ("timestamp".equals(baseType.webmlType)) {
						c2 = DateTime.formatDatetime((java.util.Date) c2);
					}
				} catch (Exception e) {
					/* do nothing */
				}
			}

			return new XsdErrorMessage("xsd." + comp + "." + restriction).putValue("value", c2);
		}

		return null;
	}

}
