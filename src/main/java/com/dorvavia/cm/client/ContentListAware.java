package com.dorvavia.cm.client;

import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Things that contain a content list.
 */
@PublicApi
public interface ContentListAware {
    /**
     * Declared to throw CMException, so callers must handle failures when reading the list.
     */
    public ContentList getContentList ()
        throws CMException;
}
