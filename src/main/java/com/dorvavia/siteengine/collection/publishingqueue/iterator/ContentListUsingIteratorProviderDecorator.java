/*
 * Wraps a content list so that every call is passed straight to it, except getListIterator. That
 * method asks the iterator provider for an iterator over the wrapped list. Reads and changes made
 * through the wrapper therefore act on the wrapped list itself, and only the order or choice of
 * iteration comes from the provider.
 */
package com.dorvavia.siteengine.collection.publishingqueue.iterator;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.collections.ContentList;

import java.util.List;
import java.util.ListIterator;

public class ContentListUsingIteratorProviderDecorator implements ContentList {

    /**
     * The wrapped list, which receives every call made on the wrapper.
     */
    private ContentList contentList;

    /**
     * The provider whose iterator replaces the wrapped list's own list iterator.
     */
    private final ContentListIteratorProvider iteratorProvider;

    public ContentListUsingIteratorProviderDecorator(ContentList contentList, ContentListIteratorProvider listIteratorProvider) {
        this.contentList = contentList;
        this.iteratorProvider = listIteratorProvider;
    }

    public ContentId add(int index, ContentId referredContentId, boolean createTocEntry) throws CMException {
        return contentList.add(index, referredContentId, createTocEntry);
    }

    public void add(int index, ContentReference contentRef) throws CMException {
        contentList.add(index, contentRef);
    }

    public List add(int index, List referredContentIds, boolean createTocEntries) throws CMException {
        return contentList.add(index, referredContentIds, createTocEntries);
    }

    public void add(int index, List contentRefs) throws CMException {
        contentList.add(index, contentRefs);
    }

    public boolean allowAddToFullList() throws CMException {
        return contentList.allowAddToFullList();
    }

    public String getContentListStorageGroup() throws CMException {
        return contentList.getContentListStorageGroup();
    }

    public ContentReference getEntry(int index) throws CMException {
        return contentList.getEntry(index);
    }

    /**
     * A new iterator is requested from the provider on each call. It is built over the wrapped
     * list, not over the wrapper, so its behavior depends only on the provider and that list.
     */
    public ListIterator getListIterator() {

        return iteratorProvider.getIterator(contentList);
    }

    public int getMaxSize() throws CMException {
        return contentList.getMaxSize();
    }

    public ContentId getReferredContentId(int index) throws CMException {
        return contentList.getReferredContentId(index);
    }

    public List getReferredContentIds() throws CMException {
        return contentList.getReferredContentIds();
    }

    public ContentId getTocEntryId(int index) throws CMException {
        return contentList.getTocEntryId(index);
    }

    public List getTocEntryIds() throws CMException {
        return contentList.getTocEntryIds();
    }

    public int indexOf(ContentId contentId) throws CMException {
        return contentList.indexOf(contentId);
    }

    public void move(int oldIndex, int newIndex) throws CMException {
        contentList.move(oldIndex, newIndex);
    }

    public void rearrange(int[] newOrder) throws CMException {
        contentList.rearrange(newOrder);
    }

    /**
     * The wrapped list's remove(int) is called here without CMException in the signature, matching
     * the interface as used here.
     */
    public Object remove(int index) {
        return contentList.remove(index);
    }

    public void remove(int[] indices) throws CMException {
        contentList.remove(indices);
    }

    public void rename(String newContentReferenceGroupName) throws CMException {
        contentList.rename(newContentReferenceGroupName);
    }

    public void setAllowAddToFullList(boolean addToFullList) throws CMException {
        contentList.setAllowAddToFullList(addToFullList);
    }

    public void setEntry(int index, ContentReference contentRef) throws CMException {
        contentList.setEntry(index, contentRef);
    }

    public void setMaxSize(int maxSize) throws CMException {
        contentList.setMaxSize(maxSize);
    }

    /**
     * The size is the wrapped list's size, so an empty wrapped list gives 0.
     * PublishingQueueContainerPolicy.isEmpty relies on this.
     */
    public int size() {
        return contentList.size();
    }

    public boolean isReadOnly() {
        return contentList.isReadOnly();
    }
}
