/*
 * Read-only content list view over an ArrayList of content references, held by reference rather
 * than copied. Single lookups read the stored references directly, while the list-returning
 * methods build new lists on each call.
 */
package com.dorvavia.siteengine.collection.publishingqueue.timefiltered;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.collections.ContentListRead;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class ListBasedContentList implements ContentListRead {

    private ArrayList contentReferences;

    public ListBasedContentList(ArrayList contentReferences) {
        this.contentReferences = contentReferences;
    }

    public String getContentListStorageGroup() throws CMException {
        // This view tracks no storage group.
        return null;
    }

    public ContentReference getEntry(int index) throws CMException {
        // An index outside 0 to size-1 throws IndexOutOfBoundsException from the ArrayList.
        return (ContentReference)contentReferences.get(index);
    }

    public ContentId getReferredContentId(int index) throws CMException {
        ContentReference contentReference;

        // A null entry at the index gives null rather than an exception.
        if ((contentReference = (ContentReference)contentReferences.get(index)) != null) {

            return contentReference.getReferredContentId();
        }

        return null;
    }

    /**
     * Builds a new list on each call, in entry order, so callers can change it without affecting
     * this view.
     */
    public List getReferredContentIds() throws CMException {
        List list = new ArrayList();

        for (Iterator iter = contentReferences.iterator(); iter.hasNext(); ) {
            ContentReference contentReference = (ContentReference)iter.next();

            list.add(contentReference.getReferredContentId());
        }

        return list;
    }

    public ContentId getTocEntryId(int index) throws CMException {
        ContentReference contentReference;

        if ((contentReference = (ContentReference)contentReferences.get(index)) != null) {

            return contentReference.getReferenceMetaDataId();
        }

        return null;
    }

    /**
     * Collects each reference's metadata id, the same ids getTocEntryId returns one at a time.
     */
    public List getTocEntryIds() throws CMException {
        List list = new ArrayList();

        for (Iterator iter = contentReferences.iterator(); iter.hasNext(); ) {
            ContentReference contentReference = (ContentReference)iter.next();

            list.add(contentReference.getReferenceMetaDataId());
        }

        return list;
    }

    public int indexOf(ContentId contentId) throws CMException {
        // Builds the whole id list first, then returns the first matching position, or -1 when
        // there is none; with duplicates the earliest wins.
        return getReferredContentIds().indexOf(contentId);
    }

    public int size() {
        return contentReferences.size();
    }

    public ListIterator getListIterator() {
        return contentReferences.listIterator();
    }

    public boolean isReadOnly() {
        return true;
    }
}
