/*
 * Checked exception adding no state of its own; each constructor hands its message and cause
 * straight to Exception.
 */
package com.cyderex.xsd;

public class XsdValidationException extends Exception {

	private static final long serialVersionUID = 1L;

	public XsdValidationException() {
	}

	public XsdValidationException(String message) {
		super(message);
	}

	public XsdValidationException(Throwable cause) {
		super(cause);
	}

	public XsdValidationException(String message, Throwable cause) {
		super(message, cause);
	}
}
