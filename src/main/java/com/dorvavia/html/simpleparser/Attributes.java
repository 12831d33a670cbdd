/*
 * Read-only view of a tag's attributes, by index or by name.
 */
package com.dorvavia.html.simpleparser;

public interface Attributes {

	public int getLength();

	public String getLocalName(int index);

	public String getValue(int index);

	public String getValue(String uri, String localName);
	
}
