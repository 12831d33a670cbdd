/*
 * View of a parsed list name, which may be absent, plus the leftover path.
 */
package com.dorvavia.cm.webservice.requesthandler.parser;

public interface ListNameParseResult {

	boolean hasList();

	String getListName();
	
	String getRemainingPath();
}
