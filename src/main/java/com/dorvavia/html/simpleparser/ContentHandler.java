/*
 * Callbacks for document start and end, element start and end, and character runs; any of them may
 * throw ParseException.
 */
package com.dorvavia.html.simpleparser;

public interface ContentHandler {
	
	public void characters(char ch[], int start, int length) throws ParseException;
	public void endDocument() throws ParseException;
	public void endElement(String namespaceURI, String localName, String qName) throws ParseException;
	public void startDocument() throws ParseException;
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws ParseException;
	
}
