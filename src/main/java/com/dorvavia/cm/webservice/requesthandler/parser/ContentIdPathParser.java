/*
 * Contract for turning a path into a content id and the leftover path.
 */
package com.dorvavia.cm.webservice.requesthandler.parser;

public interface ContentIdPathParser
{

    ContentIdParseResult createContentIdParseResult(
            String remainingPath);

}
