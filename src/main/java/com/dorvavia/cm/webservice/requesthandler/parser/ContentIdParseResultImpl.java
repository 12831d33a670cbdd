/*
 * Immutable holder returned by the content id path parser. The id may be null, and getContentId
 * throws ParseException in that case, so callers test hasContentId first.
 */
package com.dorvavia.cm.webservice.requesthandler.parser;

import com.dorvavia.cm.ContentId;

public class ContentIdParseResultImpl implements ContentIdParseResult
{

    private final ContentId contentId;
    private final String remainingPath;

    public ContentIdParseResultImpl(ContentId contentId, String remainingPath)
    {
        this.contentId = contentId;
        this.remainingPath = remainingPath;
    }

    public ContentId getContentId()
    {
        if (contentId == null) {
            throw new ParseException("No content id present");
        }

        return contentId;
    }

    public String getRemainingPath()
    {
        return remainingPath;
    }

    public boolean hasContentId()
    {
        // Presence is purely a null test on whatever id the extractor returned.
        if (contentId != null) {
            return true;
        }

        return false;
    }

}
