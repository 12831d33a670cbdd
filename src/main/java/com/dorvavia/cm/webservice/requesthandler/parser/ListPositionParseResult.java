/*
 * View of a parsed list position, which may be absent, plus the leftover path.
 */
package com.dorvavia.cm.webservice.requesthandler.parser;

public interface ListPositionParseResult {

	boolean hasPosition();

	Integer getPosition();

	String getRemainingPath();
}
