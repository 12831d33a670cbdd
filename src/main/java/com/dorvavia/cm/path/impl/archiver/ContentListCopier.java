/*
 * Puts the same filtered, newest-first references into the archive list and into the source's new
 * version. needsCopy lets callers skip contents whose list is empty. Filtering runs before
 * sorting, so the comparator only looks up contents that exist.
 */
package com.dorvavia.cm.path.impl.archiver;

import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.collections.ContentList;

import java.util.List;

public class ContentListCopier {

    private final ContentListSorter contentListSorter;
    private final ContentListFilter contentListFilter;
    private final String sourceListName;
    
    public ContentListCopier(
            String sourceListName,
            String targetListName, 
            ContentListFilter contentListFilter, 
            ContentListSorter contentListSorter) {
        this.sourceListName = sourceListName;
        this.contentListSorter = contentListSorter;
        this.contentListFilter = contentListFilter;
    }

    public void sortAndCopyContentList(ContentList sourceContentList, ContentList archiveContentList, ContentList targetContentList) throws CMException {
        List<ContentReference> filteredContentList = contentListFilter.filterContentList(sourceContentList);
        List<ContentReference> sortedContentList = contentListSorter.sortContentList(filteredContentList);
        
        
        archiveContentList.add(0, sortedContentList);
        
        // The target belongs to a new version of the source and may still hold the old references,
        // so it is emptied from the head and the sorted references replace them rather than join
        // them.
        while (targetContentList.size() > 0) {
            targetContentList.remove(0);
        }
        targetContentList.add(0, sortedContentList);
    }

    public boolean needsCopy(ContentRead sourceContentReadOnly) throws CMException {
        // The list is looked up by the name given at construction, which is "articles" in the
        // factory.
        return sourceContentReadOnly.getContentList(sourceListName).size() > 0;
    }
    
}
