/*
 * Splits the first segment off a path, turns it into a position via ListPositionParser, and
 * returns it with the remaining path.
 */
package com.dorvavia.cm.webservice.requesthandler.parser;

public class ListPositionPathParserImpl implements
    ListPositionPathParserFactory {

    private final PathSplitter pathSplitter;

    private final ListPositionParser listPositionParser;

    public ListPositionPathParserImpl(ListPositionParser listPositionParser,
            PathSplitter pathSplitter) {
        this.listPositionParser = listPositionParser;
        this.pathSplitter = pathSplitter;
    }

    public ListPositionParseResult createListPositionParseResult(String path) {

        String[] splitPath = pathSplitter.splitPath(path);
        // For "/3/rest" this is "3", giving position 3 and remaining "/rest". For "/last" the
        // position is Integer.MAX_VALUE and the remaining path is empty.
        String positionString = splitPath[0];
        String remainingString = splitPath[1];

        // Parse the position
        Integer position = listPositionParser.parse(positionString);

        return new ListPositionParseResultImpl(position, remainingString);
    }
}
