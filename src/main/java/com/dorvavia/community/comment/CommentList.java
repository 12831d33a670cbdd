/*
 * Marker type for comment lists; it adds nothing to SliceableList.
 */
package com.dorvavia.community.comment;

import com.dorvavia.community.list.SliceableList;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface CommentList extends SliceableList {
}
