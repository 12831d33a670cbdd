/*
 * Keeps a ContentList entirely in memory as an ArrayList of ContentReference. The add methods that
 * take ContentIds check capacity against maxSize unless adding to a full list is allowed.
 * Table-of-contents entries are never created, so those adds return null ids. The storage group
 * name is set only by rename. Index-based methods pass indices straight to the list, so an
 * out-of-range index throws IndexOutOfBoundsException.
 */
package com.dorvavia.cm.client;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.collections.ContentList;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class MockContentList implements ContentList {
	private String contentListStorageGroup;
	private List<ContentReference> entries = new ArrayList<ContentReference>();
	/**
	 * Capacity is effectively unbounded until setMaxSize lowers it.
	 */
	private int maxSize = Integer.MAX_VALUE;
	/**
	 * Defaults to false, so an add that would pass maxSize throws.
	 */
	private boolean addToFullList;

	public String getContentListStorageGroup() throws CMException {
		return contentListStorageGroup;
	}

	public ContentReference getEntry(int index) throws CMException {
		return entries.get(index);
	}

	public int size() {
		return entries.size();
	}

	public ContentId getTocEntryId(int index) throws CMException {
		return entries.get(index).getReferenceMetaDataId();
	}

	public List<ContentId> getTocEntryIds() throws CMException {
		ArrayList<ContentId> result = new ArrayList<ContentId>();
		
		for (ContentReference ref : entries) {
			result.add(ref.getReferenceMetaDataId());
		}
		
		return result;
	}

	public ContentId getReferredContentId(int index) throws CMException {
		return entries.get(index).getReferredContentId();
	}

	public List<ContentId> getReferredContentIds() throws CMException {
		ArrayList<ContentId> result = new ArrayList<ContentId>();
		
		for (ContentReference ref : entries) {
			result.add(ref.getReferredContentId());
		}
		
		return result;
	}

	/**
	 * Matches on either the reference metadata id or the referred id and returns the first index
	 * where one of them is equal, or -1 when none is. contentId must not be null.
	 */
	public int indexOf(ContentId contentId) throws CMException {
		for (int i = 0; i < entries.size(); i++) {
			ContentReference reference = entries.get(i);
			
			if (contentId.equals(reference.getReferenceMetaDataId()) ||
					contentId.equals(reference.getReferredContentId())) {
				return i;
			}
		}
		
		return -1;
	}

	/**
	 * The iterator runs over the live entry list, so removing or setting through it changes this
	 * list.
	 */
	public ListIterator<ContentReference> getListIterator() {
		return entries.listIterator();
	}

	public boolean isReadOnly() {
		return false;
	}

	public ContentId add(int index, ContentId referredContentId,
			boolean createTocEntry) throws CMException {
		// The capacity check runs before the createTocEntry check.
		assertNoOverflow();
		
		if (createTocEntry) {
			throw new UnsupportedOperationException();
		}
		
		entries.add(index, new ContentReference(referredContentId));
		
		// Truncate to the maximum size
		entries = entries.subList(0, Math.min(maxSize, entries.size()));
		
		// No TOC entry is ever made, so there is no metadata id to return.
		return null;
	}

	private void assertNoOverflow() throws CMException {
		assertNoOverflow(1);
	}

	private void assertNoOverflow(int i) throws CMException {
		// For example, with maxSize 5 and 4 entries, adding 2 fails (4 + 2 > 5) unless adding to a
		// full list is allowed.
		if (!allowAddToFullList() && entries.size() + i > maxSize) {
			throw new IllegalArgumentException("List is full");
		}
	}

	public void add(int index, ContentReference contentRef) throws CMException {
		entries.add(index, contentRef);
	}

	public List<ContentId> add(int index, List<ContentId> referredContentIds,
			boolean createTocEntries) throws CMException {
		// The whole batch is checked once, and each single add then checks again and truncates.
		assertNoOverflow(referredContentIds.size());
		ArrayList<ContentId> result = new ArrayList<ContentId>();
		
		for (ContentId contentId : referredContentIds) {
			// The index advances so the ids keep their given order; the null metadata ids are
			// skipped, so the result stays empty.
			ContentId refMeta = add(index++, contentId, createTocEntries);
			
			if (refMeta != null) {
				result.add(refMeta);
			}
		}
		
		return result;
	}

	public void add(int index, List<ContentReference> contentRefs)
			throws CMException {
		assertNoOverflow(contentRefs.size());
		entries.addAll(index, contentRefs);		
	}

	public void setEntry(int index, ContentReference contentRef)
			throws CMException {
		entries.set(index, contentRef);
	}

	/**
	 * newIndex counts positions after the removal: [a,b,c] with move(0,2) becomes [b,c,a].
	 */
	public void move(int oldIndex, int newIndex) throws CMException {
		ContentReference reference = entries.remove(oldIndex);
	
		entries.add(newIndex, reference);
	}

	/**
	 * newOrder lists old indices in their new order, so [a,b,c] with {2,0,1} becomes [c,a,b].
	 * Indices left out drop their entries, and repeated ones duplicate them.
	 */
	public void rearrange(int[] newOrder) throws CMException {
		List<ContentReference> oldList = entries;
		
		entries = new ArrayList<ContentReference>();
		
		for (int i : newOrder) {
			entries.add(oldList.get(i));
		}
	}

	public Object remove(int index) {
		return entries.remove(index);
	}

	public void remove(int[] indices) throws CMException {
		// Removing from the back keeps the remaining indices valid if they are in ascending order:
		// {1,3} removes index 3 first, then index 1.
		for (int i = indices.length - 1; i >= 0; i--) {
			entries.remove(indices[i]);
		}		
	}

	public int getMaxSize() throws CMException {
		return maxSize;
	}

	public void setMaxSize(int maxSize) throws CMException {
		this.maxSize = maxSize;
	}

	public void setAllowAddToFullList(boolean addToFullList)
			throws CMException {
		this.addToFullList = addToFullList;		
	}
	
	public boolean allowAddToFullList() throws CMException {
		return addToFullList;
	}

	public void rename(String newContentReferenceGroupName) throws CMException {
		this.contentListStorageGroup = newContentReferenceGroupName;
	}

}
