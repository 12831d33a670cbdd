package com.dorvavia.cm.app.util;

import com.dorvavia.cm.ContentId;
import com.dorvavia.common.lang.StringUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * A utility class that uses the content id as the title of a list entry that
 * doesn't have any title at all.
 */
@PublicApi
public class UntitledListEntryToContentIdTitle
{
    /**
     * Create a title based on original title and content id. If original title
     * is empty, the content id is returned. If original title is not empty,
     * return the original entry.
     */
    public String createTitle(String originalTitle, ContentId contentId)
    {
        String title = null;
        // An empty title is replaced by the content id string, so an untitled entry still shows an
        // identifier. contentId is read only in this branch.
        if (StringUtil.isEmpty(originalTitle))
        {
            title = contentId.getContentIdString();
        }
        else
        {
            title = originalTitle;
        }
        return title;
    }
}
