package com.dorvavia.community.blog;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Represents an list of content Ids together with information about the
 * position of the list in a larger collection.
 */
@PublicApi
public interface ContentIdListSlice extends com.dorvavia.community.list.ContentIdListSlice {
}
