package com.cyderex.xsd.validation;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A validation error: a message key, such as "xsd.invalid.pattern", and the named values the
 * message is filled with.
 */
public class XsdErrorMessage {

	private final String key;

	/**
	 * Kept in the order the values were put.
	 */
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();

	public XsdErrorMessage(String key) {
		this.key = key;
	}

	/**
	 * Puts a named value and returns this message, so that calls chain.
	 */
	public XsdErrorMessage putValue(String name, Object value) {
		values.put(name, value);
		return this;
	}

	public String getKey() {
		return key;
	}

	public Map<String, Object> getValues() {
		return Collections.unmodifiableMap(values);
	}

}
