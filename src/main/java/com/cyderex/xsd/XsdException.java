/*
 * Checked exception carrying a message and an optional cause for XSD processing errors.
 */
package com.cyderex.xsd;

public class XsdException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public XsdException(String message, Throwable cause) {
		super(message, cause);
	}

	public XsdException(String message) {
		super(message);
	}

}
