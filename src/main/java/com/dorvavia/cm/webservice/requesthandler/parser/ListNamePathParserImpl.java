/*
 * Takes the first path segment, decodes it through the injected string parser, and pairs it with
 * the remaining path. An empty segment is stored as no list.
 */
package com.dorvavia.cm.webservice.requesthandler.parser;

public class ListNamePathParserImpl implements ListNamePathParser {

	private final EncodedStringParser encodedStringParser;
	
	private final PathSplitter pathSplitter;
	
	public ListNamePathParserImpl(EncodedStringParser encodedStringParser, 
			PathSplitter pathSplitter) {
		this.encodedStringParser = encodedStringParser;
		this.pathSplitter = pathSplitter;
	}

	public ListNameParseResult parse(String path) {
		String[] splitPath = pathSplitter.splitPath(path);
		String listNameString = splitPath[0];
		String remainingString = splitPath[1];
		listNameString = encodedStringParser.parse(listNameString);
		
		// This check runs after decoding, so "/" or "" (both split to an empty first segment)
		// produce a result whose hasList is false.
		if("".equals(listNameString)) {
			listNameString = null;
		}
		
		return new ListNameParseResultImpl(listNameString, remainingString);
	}
}
