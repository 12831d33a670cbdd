/*
 * Read-side view of a path parse: an optional content id plus the path text that follows it.
 */
package com.dorvavia.cm.webservice.requesthandler.parser;

import com.dorvavia.cm.ContentId;

public interface ContentIdParseResult
{

    boolean hasContentId();

    ContentId getContentId();

    String getRemainingPath();
}
