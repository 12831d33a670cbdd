/*
 * Contract for reading a list position off the front of a path.
 */
package com.dorvavia.cm.webservice.requesthandler.parser;

public interface ListPositionPathParserFactory {

    ListPositionParseResult createListPositionParseResult(String string);

}
