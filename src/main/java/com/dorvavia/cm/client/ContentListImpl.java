/*
 * Ordered list of content references from one reference group of a content, with insert, replace,
 * reorder and remove operations on top of the read operations of ContentListReadImpl. The list
 * field from the parent holds either a ContentReferenceList or a ReadOnlyContentReferenceList, and
 * isWritable decides writability only by that runtime type. Mutators go through assertWritable,
 * which throws UnsupportedOperationException for a read-only list and otherwise returns the list
 * cast for group-level calls such as setMaxSize, rename and setAllowAddToFullList. Inserts end
 * with truncateListIfNeeded, which keeps the list within getMaxSize by cutting its tail.
 */
package com.dorvavia.cm.client;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.collections.ContentReferenceList;
import com.dorvavia.cm.collections.ReadOnlyContentReferenceList;
import com.dorvavia.cm.collections.iterator.InSequenceContentListIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

public class ContentListImpl extends ContentListReadImpl
    implements ContentList
{
    final CMServer cmServer;

    public ContentListImpl(Content content,
                           CMServer cmServer,
                           String contentReferenceGroupName,
                           boolean isWritable)
        throws CMException
    {
        // The list type chosen here decides whether mutators succeed later, because isWritable and
        // assertWritable only test the runtime type of this list.
        super(isWritable ?
              new ContentReferenceList(
                  content, cmServer, contentReferenceGroupName) :
              new ReadOnlyContentReferenceList(
                  content, cmServer, contentReferenceGroupName));

        this.cmServer = cmServer;
    }

    /**
     * Takes an already built reference list, so writability follows that list's runtime type as
     * tested by isWritable.
     */
    ContentListImpl(ContentReferenceList referenceList, CMServer cmServer) {
        super(referenceList);
        this.cmServer = cmServer;
    }

    /**
     * @see com.dorvavia.cm.collections.ContentListWrite#add(int, com.dorvavia.cm.ContentId, boolean)
     */
    public ContentId add(int index, ContentId referredContentId,
                         boolean createTocEntry) throws CMException
    {
        assertWritable();
        
        ContentId retVal = null;
        ContentReference contentRef;

        // With a TOC entry, a ReferenceMetaData content is created locked, pointed at the referred
        // content and committed before the reference is built, so the reference carries the
        // metadata id. That id is returned; without a TOC entry the reference has null metadata
        // and null is returned.
        if (createTocEntry)
        {
            int referenceMetaDataMajor =
                cmServer.getMajorByName("ReferenceMetaData");

            ReferenceMetaData refMetaData =
                (ReferenceMetaData)Creator.createLockedContent(
                    cmServer, referenceMetaDataMajor);
            refMetaData.setReferredContentId(referredContentId);
            refMetaData.commit();

            contentRef = new ContentReference
                (referredContentId, new ContentId(refMetaData.getContentId()));
            retVal = refMetaData.getContentId();
        }
        else
            contentRef = new ContentReference(referredContentId, null);

        // Delegating to the reference overload applies the same writability check and max-size
        // truncation.
        add(index, contentRef);

        return retVal;
    }

    @Override
    public void add(int index, ContentReference contentRef)
        throws CMException {
        assertWritable();

        list.add(index, contentRef);
        
        truncateListIfNeeded();
    }

    /**
     * A negative max size means no limit. Removing at index maxSize repeatedly drops the tail:
     * with maxSize 3 and size 5 the loop removes at index 3 twice, leaving entries 0 to 2, so an
     * insert at the front pushes out the last entry.
     */
    private void truncateListIfNeeded() throws CMException {
        int maxSize = getMaxSize();
        int size = list.size();
        
        if (maxSize >= 0 && size > maxSize) {
            for (int i = maxSize; i < size; i++) {
                list.remove(maxSize);
            }
        }
    }

    /**
     * @see com.dorvavia.cm.collections.ContentListWrite#add(int, java.util.List, boolean)
     */
    public List<ContentId> add(int index, List<ContentId> referredContentIds,
                         boolean createTocEntries) throws CMException
    {
        assertWritable();
        
        // Stays null when no TOC entries are made; otherwise it collects one metadata id per input
        // id, in input order.
        ArrayList<ContentId> retVal = null;

        if (createTocEntries)
            retVal = new ArrayList<ContentId>();

        for (ContentId referredContentId : referredContentIds)
        {
            ContentId tmp = add(index, referredContentId, createTocEntries);

            if (createTocEntries)
                retVal.add(tmp);

            // Advancing the index keeps the inputs in their given order: ids a and b inserted at 2
            // end up at positions 2 and 3.
            ++index;
        }

        return retVal;
    }

    @Override
    public void add(int index, List<ContentReference> contentRefs)
        throws CMException 
    {
        assertWritable();
        
        // The whole batch is inserted before a single truncation pass.
        list.addAll(index, contentRefs);
        
        truncateListIfNeeded();
    }

    /**
     * @see com.dorvavia.cm.collections.ContentListWrite#setEntry
     * (int, com.dorvavia.cm.ContentReference)
     */
    public void setEntry(int index, ContentReference contentRef)
        throws CMException
    {
        assertWritable();

        list.set(index, contentRef);
    }

    /**
     * @see com.dorvavia.cm.collections.ContentListWrite#rearrange(int[])
     */
    public void rearrange(int[] newOrder) throws CMException
    {
        // newOrder[i] is the old index of the entry that ends up at position i: [2,0,1] on a,b,c
        // gives c,a,b. The length must equal the size, and the duplicate check makes the array a
        // permutation. An index outside 0 to size-1 throws ArrayIndexOutOfBoundsException on the
        // checker array before the list is touched.
        assertWritable();
        
        int size = list.size();

        if (newOrder.length != size)
            throw new IllegalArgumentException
                ("Wrong size of newOrder array: expected " + size +
                 " but got " + newOrder.length);

        List<ContentReference> newList = new ArrayList<ContentReference>();

        // check for duplicates while doing this, getting all the entries
        boolean[] checker = new boolean[newOrder.length];
        for (int i = 0; i < newOrder.length; i++)
        {
            int index = newOrder[i];
            if (checker[index])
                throw new IllegalArgumentException
                    ("Duplicate entry " + index +
                     " in newOrder array");

            checker[index] = true;
            newList.add(list.get(index));
        }

        /*
         * Now we should have checked the input and reordered the
         * entries into a new list. In case we have failed somewhere,
         * the original list has not been touched.
         */

        list.clear();

        // No truncation is needed because the size is unchanged.
        list.addAll(newList);
    }

    @Override
    public void move(int oldIndex, int newIndex) throws CMException
    {
        // Equal indices return before the writability check, so a no-op move succeeds even on a
        // read-only list.
        if (oldIndex == newIndex)
            return;

        assertWritable();
        
        // newIndex applies to the list after removal: moving index 0 to 2 in a,b,c,d gives
        // b,c,a,d.
        ContentReference oldRef = list.remove(oldIndex);
        list.add(newIndex, oldRef);
    }

    /**
     * @see com.dorvavia.cm.collections.ContentListWrite#remove(int)
     */
    public Object remove(int index)
    {
        assertWritable();
        
        return list.remove(index);
    }

    /**
     * @see com.dorvavia.cm.collections.ContentListWrite#remove(int[])
     */
    @Override
    public void remove(int[] indices) throws CMException {
        // An empty array returns before the writability check.
        if (indices.length == 0) {
            return;
        }
        
        assertWritable();
        
        // Sorting reorders the caller's array in place. It lets the range checks look only at the
        // first and last values, and lets duplicates be found by comparing neighbours.
        Arrays.sort(indices);

        if (indices[0] < 0) {
            throw new IndexOutOfBoundsException("Not a valid index: " + indices[0]);
        }
        int biggest = indices[indices.length - 1];
        if (biggest >= list.size()) {
            throw new IndexOutOfBoundsException("Not a valid index: " + biggest + " (toc size is " + list.size() + ")");
        }
        int last = -1;
        for (int i = 0; i < indices.length; i++) {
            int curr = indices[i];
            if (curr == last) {
                throw new IllegalArgumentException("Same index appears more than once (index " + curr + ")");
            }
            last = curr;
        }

        // Removing from the highest index down keeps the lower indices valid: removing {1,3} from
        // a,b,c,d takes d and then b, leaving a,c.
        for (int i = (indices.length - 1); i >= 0; i--) {
            remove(indices[i]);
        }
    }

    @Override
    public int getMaxSize() throws CMException {
        return list.getMaxSize();
    }

    @Override
    public void setMaxSize(int maxSize) throws CMException {
        // Truncation follows so that a lowered limit cuts the tail at once: a limit of 2 on five
        // entries keeps the first two.
        if (isWritable()) {
            assertWritable().setMaxSize(maxSize);
        }
        
        truncateListIfNeeded();
    }

    @Override
    public boolean allowAddToFullList() throws CMException {
        return list.allowAddToFullList();
    }

    @Override
    public void setAllowAddToFullList(boolean addToFullList)
        throws CMException {

        assertWritable().setAllowAddToFullList(addToFullList);
    }
    
    /**
     * Does nothing unless the list is a ContentReferenceList.
     */
    public void clearCache() throws CMException {
        if (list instanceof ContentReferenceList) {
            ((ContentReferenceList) list).clearCache();
        }
    }

    @Override
    public void rename(String newContentReferenceGroupName)
        throws CMException
    {
        assertWritable().rename(newContentReferenceGroupName);
    }

    /**
     * Returns the list cast so that callers can reach group-level operations that the list
     * interface does not offer.
     */
    protected ContentReferenceList assertWritable() throws UnsupportedOperationException {
        if (!isWritable()) {
            throw new UnsupportedOperationException(
                "Can not write to read-only content");
        }

        return (ContentReferenceList) list;
    }

    @Override
    public ListIterator<ContentReference> getListIterator() {
        // Iteration is built on this object rather than on the raw list.
        return new InSequenceContentListIterator(this);
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    /**
     * Writability rests only on the list's runtime type.
     */
    private boolean isWritable() {
        return (list instanceof ContentReferenceList);
    }
}
