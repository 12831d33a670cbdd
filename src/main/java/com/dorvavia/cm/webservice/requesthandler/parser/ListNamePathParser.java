/*
 * Contract for reading a list name off the front of a path.
 */
package com.dorvavia.cm.webservice.requesthandler.parser;

public interface ListNamePathParser {

	ListNameParseResult parse(String remainingPath);

}
