/*
 * Splits the first path segment off, hands it to the content id parser, and packages the resulting
 * id with the rest of the path.
 */
package com.dorvavia.cm.webservice.requesthandler.parser;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.webservice.ContentIdParser;

public class ContentIdPathParserImpl implements ContentIdPathParser
{

    private final ContentIdParser contentIdParser;
    private final PathSplitter pathSplitter;

    public ContentIdPathParserImpl(ContentIdParser contentIdParser,
            PathSplitter pathSplitter)
    {
        this.contentIdParser = contentIdParser;
        this.pathSplitter = pathSplitter;
    }

    public ContentIdParseResult createContentIdParseResult(String path)
    {

        String[] splitString = pathSplitter.splitPath(path);
        // For "/abc/def/ghi" the splitter yields "abc" and "/def/ghi". The rest keeps its leading
        // slash so a later parser can split it the same way.
        String contentIdString = splitString[0];
        String remainingString = splitString[1];

        ContentId contentId = contentIdParser.extractContentId(contentIdString);

        return new ContentIdParseResultImpl(contentId, remainingString);
    }

}
