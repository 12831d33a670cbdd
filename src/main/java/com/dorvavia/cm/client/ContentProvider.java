package com.dorvavia.cm.client;

import com.dorvavia.cm.ContentId;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
   Use this interface to get hold of a ContentRead, if you know the content id.
 */

@PublicApi
public interface ContentProvider {
    /**
     * CMServerAdapter throws UnsupportedOperationException for both methods unless a subclass
     * overrides them.
     */
    ContentRead getContent(ContentId contentId) throws CMException;

    /**
     * Return true if a content by this contentId exists.
     * 
     * @param contentId
     * @return
     * @throws CMException
     */
    boolean contentExists(ContentId contentId) throws CMException;
}
