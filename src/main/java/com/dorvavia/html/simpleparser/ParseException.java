/*
 * Checked exception signalling a parse failure, carrying only a message.
 */
package com.dorvavia.html.simpleparser;

public class ParseException extends Exception {
	
	public ParseException(String message) {
		super(message);
	}
}
