/*
 * Immutable holder from the list position path parser. A null position means none was given, and
 * getPosition throws ParseException rather than return it.
 */
package com.dorvavia.cm.webservice.requesthandler.parser;

public class ListPositionParseResultImpl implements ListPositionParseResult {

	private final Integer position;

	private final String remainingPath;

	public ListPositionParseResultImpl(Integer position, String remainingPath) {
		this.position = position;

		this.remainingPath = remainingPath;
	}

	public Integer getPosition() {
		if (position == null) {
			throw new ParseException("No position present");
		}

		return position;
	}

	public String getRemainingPath() {
		return remainingPath;
	}

	public boolean hasPosition() {
		if (position != null) {
			return true;
		}

		return false;
	}

}
