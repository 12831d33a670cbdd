/*
 * Holds a content list as an ArrayList of ContentId kept only in memory. Reads turn ids into new
 * ContentReference objects, and writes that take references keep only each one's referred id, so
 * nothing else of a reference is stored. Bulk adds insert one id after another at consecutive
 * positions, and bulk removal goes from the highest index down. Several metadata and setting
 * operations throw UnsupportedOperationException, and the list reports no size limit.
 */
package com.dorvavia.cm.policy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.collections.iterator.InSequenceContentListIterator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

public class InMemoryContentList implements ContentList {

    /**
     * Positions follow java.util.List rules: an index out of range throws
     * IndexOutOfBoundsException from this list rather than a CMException.
     */
    private List<ContentId> contentIds = new ArrayList<ContentId>();

    public String getContentListStorageGroup() throws CMException {
        throw new UnsupportedOperationException();
    }

    public ContentReference getEntry(int i) throws CMException {
        return new ContentReference(contentIds.get(i));
    }

    @Deprecated
    public ContentId getReferredContentId(int i) throws CMException {
        throw new UnsupportedOperationException();
    }

    @Deprecated
    public List<ContentId> getReferredContentIds() throws CMException {
        throw new UnsupportedOperationException();
    }

    @Deprecated
    public ContentId getTocEntryId(int i) throws CMException {
        throw new UnsupportedOperationException();
    }

    @Deprecated
    public List<ContentId> getTocEntryIds() throws CMException {
        throw new UnsupportedOperationException();
    }

    @Deprecated
    public int indexOf(ContentId contentId) throws CMException {
        throw new UnsupportedOperationException();
    }

    public int size() {
        return contentIds.size();
    }

    public ContentId add(int position, ContentId contentId, boolean toc)
            throws CMException {
        // The toc flag has no effect; the id is inserted at position and later entries shift right
        // by one.
        contentIds.add(position, contentId);
        return null;
    }

    public void add(int position, ContentReference contentRef)
            throws CMException {
        contentIds.add(position, contentRef.getReferredContentId());
    }

    public List<ContentId> add(int position, List<ContentId> contentIds,
            boolean toc) throws CMException {
        // Example: position 2 and ids [a, b] put a at 2 and b at 3, keeping their order.
        int startIndex = position;
        for (ContentId contentId : contentIds) {
            add((startIndex++), contentId, false);
        }
        // Returns the whole backing list, not only the added entries
        return this.contentIds;
    }

    public void add(int position, List<ContentReference> contentRefs)
            throws CMException {
        // References are reduced to ids first so the insertion logic above runs once for both list
        // forms.
        List<ContentId> ids = new ArrayList<ContentId>();
        for (ContentReference ref : contentRefs) {
            ids.add(ref.getReferredContentId());
        }
        add(position, ids, false);
    }

    public boolean allowAddToFullList() throws CMException {
        return false;
    }

    public int getMaxSize() throws CMException {
        return Integer.MAX_VALUE;
    }

    public void move(int oldIndex, int newIndex) throws CMException {
        if (oldIndex == newIndex) {
            return;
        }

        // newIndex counts in the list after removal: [a, b, c] with move(0, 2) removes a to give
        // [b, c], then inserts it at 2 for [b, c, a].
        ContentId removed = contentIds.remove(oldIndex);
        contentIds.add(newIndex, removed);
    }

    public void rearrange(int[] newOrder) throws CMException {
        throw new UnsupportedOperationException();
    }

    public Object remove(int index) {
        return contentIds.remove(index);
    }

    public void remove(int[] indexes) throws CMException {
        List<Integer> indexes2 = new ArrayList<Integer>();
        for (int index : indexes) {
            indexes2.add(index);
        }

        // Remove from the highest index down so earlier removals don't shift later ones
        Collections.sort(indexes2);
        Collections.reverse(indexes2);

        // Example: indexes {1, 3} run as 3 then 1, so removing 3 leaves position 1 still pointing
        // at the intended entry.
        for (Integer index : indexes2) {
            remove(index.intValue());
        }
    }

    public void rename(String newContentReferenceGroupName) throws CMException {
        throw new UnsupportedOperationException();
    }

    public void setAllowAddToFullList(boolean addToFullList)
            throws CMException {
        throw new UnsupportedOperationException();
    }

    public void setEntry(int index, ContentReference newElement)
            throws CMException {
        throw new UnsupportedOperationException();
    }

    public void setMaxSize(int maxSize) throws CMException {
        throw new UnsupportedOperationException();
    }

    public ListIterator<ContentReference> getListIterator() {
        // The iterator is given this object rather than the backing list.
        return new InSequenceContentListIterator(this);
    }

    public boolean isReadOnly() {
        return false;
    }

    @Override
    public String toString() {
        return contentIds.toString();
    }

}
