/*
 * Turns a path segment into a non-negative list position, or null when the segment is empty or not
 * a number.
 */
package com.dorvavia.cm.webservice.requesthandler.parser;

public class ListPositionParser {
	private static final Integer LAST_INT = new Integer(Integer.MAX_VALUE);

	public Integer parse(String positionString) {
		Integer position = null;

		if ("last".equals(positionString)) {
			position = LAST_INT;
		} else if ("".equals(positionString)) {
			position = null;
		} else {
			try {
				// Integer.decode also reads hex and octal, so "010" gives 8. Negatives throw
				// IllegalArgumentException, which escapes the catch below.
				position = Integer.decode(positionString);

				if(position.intValue() < 0) {
					throw new IllegalArgumentException("List position cannot be negative");
				}
			} catch (NumberFormatException e) {
				position = null;
			}
		}
		return position;
	}
}
