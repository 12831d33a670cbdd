package com.dorvavia.cm.collections;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.List;

/**
 * A modifiable content list, a list of entries each referencing another piece of content.
 */
@PublicApi
public interface ContentList extends ContentListRead {
    /**
     * Interface fields are implicitly public static final. The value -1 is a sentinel for
     * getMaxSize and setMaxSize meaning the list has no size limit, not an actual size. Any real
     * maximum is therefore zero or more, and callers comparing sizes against getMaxSize must test
     * for this value first.
     */
    static int NO_MAX_SIZE = -1;

    /**
     * Adds a single content to the list.
     *
     * @param index
     *            at which location in the list to insert the content.
     * @param contentId
     *            content to add to the list.
     * @param addToReverseContentList
     *            <tt>true</tt> if content should be added to the reverse reference group.
     * @return the content id of the added content list entry.
     * @throws CMException
     * @see #add(int, ContentReference)
     * @see #add(int, List, boolean)
     * @see #add(int, List)
     * @see #remove(int)
     * @see #remove(int[])
     * @see #getEntry(int)
     */
    ContentId add(int index, ContentId contentId, boolean addToReverseContentList)
            throws CMException;

    /**
     * Add a single given reference at the given index to the content list.
     *
     * @param index where in the content list to insert this content reference
     * @param ref the reference to add
     * @throws CMException
     * @see #add(int, ContentId, boolean)
     * @see #add(int, List, boolean)
     * @see #add(int, List)
     */
    void add(int index, ContentReference ref) throws CMException;

    /**
     * Add the input list of content ids at the position index in the content list.
     *
     * @param index
     *            the index in the content list to add the new entries
     * @param contentIds
     *            the list of content ids to add at the position index
     * @param addToReverseContentList
     *            true if the added content should be added to the reverse reference group
     * @return the content ids added
     *
     * @exception CMException
     *                Indicates than an error occurred while accessing the server
     * @see #add(int, ContentId, boolean)
     * @see #add(int, List)
     * @see #add(int, ContentReference)
     */
    List<ContentId> add(int index, List<ContentId> contentIds, boolean addToReverseContentList)
            throws CMException;

    /**
     * Add all content references given to the content list at the given index.
     *
     * @param index
     *            where in the content list to insert the content references
     * @param contentReferences
     *            the list of content references to add
     * @throws CMException
     * @see #add(int, ContentId, boolean)
     * @see #add(int, List, boolean)
     * @see #add(int, ContentReference)
     */
    void add(int index, List<ContentReference> contentReferences) throws CMException;

    /**
     * Sets the entry of the content list at the given index.
     *
     * @param index The index to set
     * @param contentRef The content reference to set
     * @throws CMException
     * @see #add(int, ContentReference)
     */
    void setEntry(int index, ContentReference contentRef) throws CMException;

    /**
     * Moves an entry in the content list from one position to another.
     *
     * @param fromIndex
     *            the index of the element to move
     * @param toIndex
     *            the target position of the element to move
     * @throws CMException
     */
    void move(int fromIndex, int toIndex) throws CMException;

    /**
     * Rearranges the current content list according to the given permutation.
     *
     * @param permutation
     *            an array of indices in the list
     * @throws CMException
     */
    void rearrange(int[] permutation) throws CMException;

    /**
     * Remove one item at the given index.
     *
     * @return The removed entry.
     * @see #remove(int[])
     * @see #add(int, ContentReference)
     */
    Object remove(int index);

    /**
     * Removes a set of elements from the content list.
     *
     * @param indices
     *            array of indices to remove.
     * @throws CMException
     *             if updating the content fails
     * @see #remove(int)
     */
    void remove(int[] indices) throws CMException;

    /**
     * Get the maximum size for this content list.
     *
     * @return the max size for this list or NO_MAX_SIZE (-1) if there is no max size
     * @throws CMException
     * @see #setMaxSize(int)
     */
    int getMaxSize() throws CMException;

    /**
     * Set the maximum size for this content list.
     *
     * @param maxSize
     *            the size of the list or NO_MAX_SIZE (-1) to unset the maximum size for this list
     * @throws CMException
     * @see #getMaxSize()
     */
    void setMaxSize(int maxSize) throws CMException;

    /**
     * Set the flag that controls whether this ContentList allows the adding of items when the
     * list size is equal to the max size.
     * @param allow toggles the allowance
     * @throws CMException
     */
    void setAllowAddToFullList(boolean allow) throws CMException;

    /**
     * Check if this list may be extended when its size is equal to the max size.
     * @throws CMException
     */
    boolean allowAddToFullList() throws CMException;

    /**
     * Renames a content list. Sets the name of this content list to the input.
     *
     * @param name The new name.
     * @throws CMException
     */
    void rename(String name) throws CMException;
}
