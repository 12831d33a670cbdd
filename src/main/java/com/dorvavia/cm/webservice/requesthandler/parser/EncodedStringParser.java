/*
 * Contract for decoding a raw path segment into its plain string form.
 */
package com.dorvavia.cm.webservice.requesthandler.parser;

public interface EncodedStringParser {
    String parse(String string);
}
