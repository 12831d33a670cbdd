/*
 * Checked exception signalling that no text mining adapter is present; its constructors mirror
 * Exception's, passing message and cause through unchanged.
 */
package com.dorvavia.textmining;

public class TextMiningAdapterNotPresentException extends Exception {
	public TextMiningAdapterNotPresentException() {
		// Default constructor
	}

	public TextMiningAdapterNotPresentException(String message) {
		super(message);
	}

	public TextMiningAdapterNotPresentException(String message, Throwable cause) {
		super(message, cause);
	}

	public TextMiningAdapterNotPresentException(Throwable cause) {
		super(cause);
	}
}
