/*
 * Immutable holder from the list name path parser. A null name means none was present: hasList
 * reports that, and getListName throws ParseException instead of returning null.
 */
package com.dorvavia.cm.webservice.requesthandler.parser;

public class ListNameParseResultImpl implements ListNameParseResult {

	private final String listName;

	private final String remainingString;
	
	public ListNameParseResultImpl(String listName, String remainingPath) {
		this.listName = listName;
		this.remainingString = remainingPath;
	}

	public String getListName() {
		if (listName == null) {
			throw new ParseException("No list name present");
		}
		
		return listName;
	}

	public String getRemainingPath() {
		return remainingString;
	}


	public boolean hasList() {
		if (listName != null) {
			return true;
		} 
		
		return false;
	}


}
