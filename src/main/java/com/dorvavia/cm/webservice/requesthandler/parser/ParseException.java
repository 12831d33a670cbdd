/*
 * Unchecked error the parse result getters throw when asked for a value they do not hold.
 */
package com.dorvavia.cm.webservice.requesthandler.parser;

public class ParseException extends RuntimeException {
	public ParseException(String string) {
	}
}
