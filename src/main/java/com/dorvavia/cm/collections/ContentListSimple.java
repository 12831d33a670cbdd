package com.dorvavia.cm.collections;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.collections.iterator.InSequenceContentListIterator;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * This class enables a list of content ids, indexed by integers, to be handled as
 * if they all came from a storage group.
 */
@PublicApi
public class ContentListSimple implements ContentListRead {
    /**
     * Held by reference, not copied. Changes to the caller's list show through, and
     * getReferredContentIds returns this same list.
     */
    private final List<ContentId> contentIds;
    private final String storageGroup;

    public ContentListSimple(List<ContentId> contentIds) {
        this(contentIds, null);
    }

    /**
     * @param storageGroup
     *            The name of the storage group that contains these content ids. This argument may be set to null to indicate that there is
     *            no such storage group, in which case all invocations of {@link #getContentListStorageGroup()} return null.
     */
    public ContentListSimple(List<ContentId> contentIds, String storageGroup) {
        this.contentIds = contentIds;
        this.storageGroup = storageGroup;
    }

    /**
     * Always returns the value of the storageGroup argument passed in the constructor.
     */
    public String getContentListStorageGroup() throws CMException {
        return storageGroup;
    }

    public ContentReference getEntry(int index) throws CMException {
        // Entries carry no metadata id, which matches getTocEntryId returning null.
        return new ContentReference(getReferredContentId(index), null);
    }

    public ContentId getReferredContentId(int index) throws CMException {
        return contentIds.get(index);
    }

    public List<ContentId> getReferredContentIds() throws CMException {
        return contentIds;
    }

    /**
     * Always returns null.
     */
    public ContentId getTocEntryId(int index) throws CMException {
        return null;
    }

    /**
     * Returns a list of nulls.
     */
    public List<ContentId> getTocEntryIds() throws CMException {
        int size = contentIds.size();
        List<ContentId> tocEntryIds = new ArrayList<ContentId>(size);
        // One null per entry keeps positions aligned with getReferredContentIds. An empty list
        // gives an empty result.
        for (int i = 0 ; i < size ; ++i) {
            tocEntryIds.add(null);
        }
        return tocEntryIds;
    }

    public int indexOf(ContentId contentId) throws CMException {
        return contentIds.indexOf(contentId);
    }

    public int size() {
        return contentIds.size();
    }

    public ListIterator<ContentReference> getListIterator() {
        return new InSequenceContentListIterator(this);
    }

    /**
     * Always true here, whether or not the wrapped list itself can change.
     */
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public String toString() {
        return contentIds.toString();
    }
}
