package com.dorvavia.cm.app.model;

import com.dorvavia.cm.ContentId;
import com.dorvavia.common.lang.ArrayUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * An interface for retrieving a list of content Ids from some resource.
 * Typically used to limit the amount of content that a user interface needs to
 * query and display for a certain purpose. For example in the case of a
 * ContentList item selection dialog that gives the user an ability to select
 * one or several content items from a list.
 * <p>
 * Implementations should implement this interface to provide the desired
 * content item querying behavior:
 * <ul>
 * <li>
 * The permissions model required.</li>
 * <li>
 * The subset of items that should be selectable.</li>
 * <li>
 * The order in which the items are arranged.</li>
 * </ul>
 */
@PublicApi
public interface ContentSequenceModel {

    public interface Result {
        Iterator getContentIds();

        int getTotalSize();
    }

    /**
     * totalSize is stored as given and never checked against the number of ids held.
     */
    class ResultImpl implements Result {
        private List contentIdList;
        private int totalSize;

        public ResultImpl(ContentId[] contentIds, int totalSize) {
            // A null array becomes an empty list.
            this.contentIdList = (contentIds != null ? ArrayUtil.asList(contentIds)
                    : Collections.EMPTY_LIST);
            this.totalSize = totalSize;
        }

        public ResultImpl(List contentIds, int totalSize) {
            // A null list is stored as it is; getContentIds turns it into an empty iterator.
            this.contentIdList = contentIds;
            this.totalSize = totalSize;
        }

        public Iterator getContentIds() {
            // Callers always get an iterator, never null.
            return (contentIdList != null ? contentIdList.iterator() : Collections.EMPTY_LIST
                    .iterator());
        }

        public int getTotalSize() {
            return totalSize;
        }
    }

    /**
     * Returns a slice from the sequence.
     * 
     * @param startRow
     *            the first row to return.
     * @param windowSize
     *            the number of rows to return.
     */
    Result getSequenceSlice(int startRow, int windowSize);
}
