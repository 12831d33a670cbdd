/*
 * Turns a search result's content ids into an unmodifiable content list, reusing the result's list
 * when it is already an ArrayList.
 */
package com.dorvavia.siteengine.collection.publishingqueue.searchbased;

import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.collections.ContentListSimple;
import com.dorvavia.cm.collections.ContentListUtil;
import com.dorvavia.cm.search.index.search.SearchResult;

import java.util.ArrayList;

public class ContentListSearchUtil {
    public static ContentList getContentList(SearchResult searchResult) {
        ArrayList contentReferences;

        try {
            // The cast avoids a copy; any other collection type lands in the catch and is copied
            // into a new ArrayList.
            contentReferences = (ArrayList) searchResult.getContentIds();
        } catch (ClassCastException e) {
            contentReferences = new ArrayList(searchResult.getContentIds());
        }

        return ContentListUtil.unmodifiableContentList(new ContentListSimple(contentReferences));
    }
}
