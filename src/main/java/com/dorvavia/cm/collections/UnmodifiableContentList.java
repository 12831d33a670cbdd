/*
 * Wraps a ContentListRead so it can be handed out as a full ContentList that cannot be changed.
 * Every read call is passed straight to the wrapped list. Every method that would change entries,
 * order, name or limits throws UnsupportedOperationException. The capacity methods report a list
 * that is full and closed to further additions.
 */
package com.dorvavia.cm.collections;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.List;
import java.util.ListIterator;

/**
 * Unmodifiable content list wrapper to allow content lists to be returned that
 * cannot be changed by the caller.
 */
@PublicApi
public class UnmodifiableContentList implements ContentList {
	/**
	 * The wrapped list, set once in the constructor; every read method below forwards to it
	 * without changing arguments or results.
	 */
	private final ContentListRead contentList;

	public UnmodifiableContentList(ContentListRead contentList) {
		this.contentList = contentList;
	}

	public String getContentListStorageGroup() throws CMException {
		return contentList.getContentListStorageGroup();
	}

	public ContentReference getEntry(int index) throws CMException {
		return contentList.getEntry(index);
	}

	@Deprecated
	public ContentId getReferredContentId(int index) throws CMException {
		return contentList.getReferredContentId(index);
	}

	/**
	 * Returns a list with content IDs of all referred content in the
	 * contentlist.
	 */
	@Deprecated
	public List<ContentId> getReferredContentIds() throws CMException {
		return contentList.getReferredContentIds();
	}

	/**
	 * Returns the TOC (Table Of Contents) entry for the list at index.
	 */
	@Deprecated
    public ContentId getTocEntryId(int index) throws CMException {
		return contentList.getTocEntryId(index);
	}

	/**
	 * Gets the IDs of all entries in the contentlist.
	 */
	@Deprecated
	public List<ContentId> getTocEntryIds() throws CMException {
		return contentList.getTocEntryIds();
	}

	@Deprecated
    public int indexOf(ContentId contentId) throws CMException {
		return contentList.indexOf(contentId);
	}

	public int size() {
		return contentList.size();
	}

	/**
	 * Each add, move, rearrange, remove, rename and set method throws
	 * UnsupportedOperationException before the wrapped list is touched, whatever the arguments.
	 */
	public ContentId add(int index, ContentId referredContentId,
			boolean createTocEntry) throws CMException {
		throw new UnsupportedOperationException();
	}

	public void add(int index, ContentReference contentRef)
			throws CMException {
		throw new UnsupportedOperationException();
	}

	public List<ContentId> add(int index, List<ContentId> referredContentIds,
			boolean createTocEntries) throws CMException {
		throw new UnsupportedOperationException();
	}

	public void add(int index, List<ContentReference> contentRefs)
			throws CMException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Always false here, so together with getMaxSize returning the current size a capacity check
	 * sees a full list that refuses additions.
	 */
	public boolean allowAddToFullList() throws CMException {
		return false;
	}

	/**
	 * Returns the current size, not a stored limit: a list holding 5 entries reports a maximum of
	 * 5, so size equals maximum and no room is left.
	 */
	public int getMaxSize() throws CMException {
		return contentList.size();
	}

	public void move(int oldIndex, int newIndex) throws CMException {
		throw new UnsupportedOperationException();
	}

	public void rearrange(int[] newOrder) throws CMException {
		throw new UnsupportedOperationException();
	}

	public Object remove(int index) {
		throw new UnsupportedOperationException();
	}

	public void remove(int[] indices) throws CMException {
		throw new UnsupportedOperationException();
	}

	public void rename(String newContentReferenceGroupName) throws CMException {
		throw new UnsupportedOperationException();
	}

	public void setAllowAddToFullList(boolean addToFullList) throws CMException {
		throw new UnsupportedOperationException();
	}

	public void setEntry(int index, ContentReference contentRef) throws CMException {
		throw new UnsupportedOperationException();
	}

	public void setMaxSize(int maxSize) throws CMException {
		throw new UnsupportedOperationException();
	}

	/**
	 * The iterator comes directly from the wrapped list, so what its own mutating methods do is
	 * decided by that list, not by this wrapper.
	 */
	public ListIterator<ContentReference> getListIterator() {
		return contentList.getListIterator();
	}

	public boolean isReadOnly() {
		return true;
	}

	@Override
	public String toString() {
		return contentList.toString();
	}
}
