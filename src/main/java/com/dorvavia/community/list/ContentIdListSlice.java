package com.dorvavia.community.list;

import com.dorvavia.cm.ContentId;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.List;

/**
 * A page of content ids taken from a SliceableList by getSlice.
 */
@PublicApi
public interface ContentIdListSlice {

    /**
     * Get the offset of this slice.
     */
    int getStartIndex();

    /**
     * Get the offset at which the next slice starts.
     */
    int getNextSliceStartIndex();

    /**
     * The content ids held by this slice.
     */
    List<ContentId> getContentIds();

}
