package com.dorvavia.cm.collections;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.List;
import java.util.ListIterator;

/**
 * Read-only version of {@link ContentList}, defining only the methods that read from a content list.
 */
@PublicApi
public interface ContentListRead {
    /**
     * Gets the name of the storage group of this content list.
     *
     * @return The name of the content list's storage group
     * @see #getEntry(int)
     * @see #getReferredContentId(int)
     * @see #getTocEntryId(int)
     */
    String getContentListStorageGroup() throws CMException;

    /**
     * Gets the entry from the content list with the given index.
     *
     * @param index
     *            index of the element to return.
     * @return the desired element
     * @throws CMException
     *
     * @see #getReferredContentIds()
     * @see #getReferredContentId(int)
     * @see #getTocEntryId(int)
     * @see #getContentListStorageGroup()
     */
    ContentReference getEntry(int index) throws CMException;

    /**
     * Returns the number of elements in the content list.
     *
     * @return the size of the content list
     */
    int size();

    /**
     * Returns the referred content id of the entry at the given index.
     *
     * @param index
     *            index of the element
     * @return the referred ContentId
     * @throws CMException
     * @see #getReferredContentIds()
     * @see #getTocEntryId(int)
     * @see #getContentListStorageGroup()
     * @see #getEntry(int)
     */
    ContentId getReferredContentId(int index) throws CMException;

    /**
     * Returns the index of the requested ContentId, or <code>-1</code> if it cannot
     * be found.
     *
     * @param contentId
     *            the ContentId we look for
     * @return index of the element, or -1 if no ContentId was found
     * @see java.util.List#indexOf(Object)
     * @see #getReferredContentIds()
     * @see #getEntry(int)
     */
    int indexOf(ContentId contentId) throws CMException;

    /**
     * Returns a list iterator of the entries in this list (in proper sequence).
     *
     * @return a list iterator of the entries in this list (in proper sequence).
     *
     * @see #getEntry(int)
     */
    ListIterator<ContentReference> getListIterator();

    /**
     * Returns the content id of the toc entry at the given index.
     *
     * @return the content id of the toc entry of the element
     * @throws CMException
     * @see #getTocEntryIds()
     * @see #getEntry(int)
     * @see #getReferredContentId(int)
     * @see #getContentListStorageGroup()
     */
    ContentId getTocEntryId(int index) throws CMException;

    /**
     * Returns the toc entry content id for each entry in the content list.
     *
     * @return A list of ContentIds where the nth position maps to the nth entry's toc entry id
     * @throws CMException
     * @see #getReferredContentIds()
     * @see #getEntry(int)
     * @see #getTocEntryId(int)
     */
    List<ContentId> getTocEntryIds() throws CMException;

    /**
     * Returns a list of content ids where the nth position maps to the nth referred content.
     *
     * @return A list of ContentIds where the nth position maps to the nth referred content.
     * @throws CMException
     * @see #getTocEntryIds()
     * @see #getEntry(int)
     * @see #getReferredContentId(int)
     */
    List<ContentId> getReferredContentIds() throws CMException;

	/**
	 * Tells whether this list rejects changes. ContentListSimple always answers true, even though
	 * the list it wraps may be mutable.
	 */
	boolean isReadOnly();
}
