/*
 * Decoder that returns each segment unchanged, so segments are used exactly as written.
 */
package com.dorvavia.cm.webservice.requesthandler.parser;

public class EncodedStringParserNoEncoding implements EncodedStringParser {
    public String parse(String string) {
        return string;
    }
}
