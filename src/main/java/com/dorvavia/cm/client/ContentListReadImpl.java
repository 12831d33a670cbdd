/*
 * Exposes a stored list of content references as a read-only content list. Every lookup is
 * delegated to the wrapped ReadOnlyContentReferenceList, and the per-entry accessors go through
 * getEntry, so index handling stays in that list. The bulk getters and indexOf walk the list in
 * order, and getListIterator hands this object to an iterator that reads it by position.
 */
package com.dorvavia.cm.client;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.collections.ContentListRead;
import com.dorvavia.cm.collections.ReadOnlyContentReferenceList;
import com.dorvavia.cm.collections.iterator.InSequenceContentListIterator;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class ContentListReadImpl implements ContentListRead
{
    protected final ReadOnlyContentReferenceList list;
        
    /**
     * Builds the backing list from the given content's reference group, read through cmServer; any
     * CMException from that construction propagates to the caller.
     */
    public ContentListReadImpl(
            ContentRead content,
            String contentListReferenceGroup,
            ReadOnlyCMServer cmServer) throws CMException
    {
        this(new ReadOnlyContentReferenceList(
                content, cmServer, contentListReferenceGroup));
    }
    
    public ContentListReadImpl(ReadOnlyContentReferenceList contentReferenceList)
    {
        this.list = contentReferenceList; 
    }
    
    public String getContentListStorageGroup() throws CMException
    {
        return list.getContentReferenceGroupName();
    }

    public ContentReference getEntry(int index) throws CMException
    {
        return list.get(index);
    }
    
    public int size()
    {
        return list.size();
    }

    public ContentId getTocEntryId(int index) throws CMException
    {
        return getEntry(index).getReferenceMetaDataId();
    }

    public List<ContentId> getTocEntryIds() throws CMException
    {
        // Presized to the entry count; ids are added in list order, so position i matches
        // getEntry(i).
        List<ContentId> retVal = new ArrayList<ContentId>(list.size());
        for(ContentReference contentReference : list) {
            retVal.add(contentReference.getReferenceMetaDataId());
        }
        return retVal;
    }
    
    public ContentId getReferredContentId(int index) throws CMException
    {
        return getEntry(index).getReferredContentId();
    }

    public List<ContentId> getReferredContentIds() throws CMException
    {
        List<ContentId> retVal = new ArrayList<ContentId>(list.size());
        for(ContentReference contentReference : list) {
            retVal.add(contentReference.getReferredContentId());
        }
        return retVal;
    }
    
    public int indexOf(ContentId contentId) throws CMException
    {
        // Returns the first position whose key equals contentId. An entry's key is its meta data
        // id or, only when that is null, its referred id. With entries [meta X referring to B, no
        // meta referring to B], searching B gives 1, not 0, and an id found in no key gives -1.
        int i = 0;
        for(ContentReference ref : list) {
            // First, try to match the reference meta data id.
            ContentId entryI = ref.getReferenceMetaDataId();
            // But if that is null, use the referred content id.
            if (entryI == null) {
                entryI = ref.getReferredContentId();
            }            
            if (entryI != null && entryI.equals(contentId)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    public ListIterator<ContentReference> getListIterator()
    {
        return new InSequenceContentListIterator(this);
    }

    public boolean isReadOnly() 
    {
        return true;
    }
}
