package com.dorvavia.cm.collections;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.LockInfo;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CMRuntimeException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.ContentOperationFailedException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.ReadOnlyCMServer;
import com.dorvavia.cm.client.ReferenceMetaData;
import com.dorvavia.common.lang.ObjectUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Collection;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * A list of Dorvavia {@link ContentReference}s. This is a list where you can add, remove and
 * replace objects. It is much like the normal {@link java.util.List} but it is real time,
 * which means that it reads and writes the underlying content as items
 * are added and removed from this list.
 * <p>
 * Tip: If you want a read only version or if you intend to read the entire list then the
 * {@link com.dorvavia.cm.collections.ReadOnlyContentReferenceList} might be faster alternative.
 */
@PublicApi
public class ContentReferenceList extends ReadOnlyContentReferenceList implements Observer
{
    /** 
     * Server used to look up content and to create the returned content references.
     */
    protected final ReadOnlyCMServer cmServer;

    /**
     * The stored content ids, created lazily by {@link #getInternalList()}.
     */
    private List<ContentId> internalList;
    
    /**
     * The settings and the entries are not read here. Each call reads them from the content, so
     * writes to the content show up on the next call.
     */
    public ContentReferenceList(Content content, ReadOnlyCMServer cmServer, String contentReferenceGroupName) throws CMException
    {
        super(content, cmServer, contentReferenceGroupName);
        this.cmServer = cmServer;
    }

    /**
     * Returns <value> Integer.MAX_VALUE </value> if the list contains more than that 
     * many elements.
     */
    @Override
    public int size()
    {
        return getInternalList().size();
    }

    @Override
    public boolean contains(Object object)
    {
        // Presumably uses the indexOf inherited from ReadOnlyContentReferenceList, so equality
        // follows that class's rules rather than the stored ContentId values.
        return indexOf(object) != -1;
    }

    @Override
    public ContentReference get(int index)
    {
        try
        {
            ContentId contentId = getInternalList().get(index);
            return createContentReference(contentId, cmServer);
        }
        catch (CMException e)
        {
            throw new CMRuntimeException(e);
        }
    }

    @Override
    public ContentReference set(int index, ContentReference element)
    {
        try
        {
            // The element is checked before the list is touched, so a rejected element leaves the
            // entry at index unchanged.
            ContentId newContentId = getIdToStore(element);
            ContentId oldContentId = getInternalList().set(index, newContentId);
            return createContentReference(oldContentId, cmServer);
        }
        catch (CMException e)
        {
            throw new CMRuntimeException(e);
        }
    }
    
    /**
     * Adds an element to the list at a specific position.
     * 
     * @param index the position where to add the element
     * @param element the element to add
     * @throws IllegalArgumentException if the list is full and adding to a full list is not
     *         allowed (see {@link #setAllowAddToFullList}).
     */
    @Override
    public void add(int index, ContentReference element)
    {
        // The max size and the add-to-full flag are read from the content on every add.
        internalAdd(index, element, getMaxSize(), allowAddToFullList());
    }
    
    @Override
    public boolean addAll(int index, Collection<? extends ContentReference> c)
    {
        int maxSize = getMaxSize();
        
        boolean addToFullList = allowAddToFullList();
        
        int count = c.size();
        
        // The capacity check runs before anything is added, so a refused addAll changes nothing.
        // Example: maxSize 5, size 4 and two elements give 5 < 6, which throws unless adding to a
        // full list is allowed.
        if (maxSize != -1 && maxSize < size() + count && !addToFullList)
        {
            throw new IllegalArgumentException("Can't add to full content list");
        }

        // Only as many elements as fit between index and maxSize are taken from c. Example:
        // maxSize 5, index 3 and four elements give count 2.
        if (maxSize != -1 && count > (maxSize - index))
        {
            count = maxSize - index;
        }
        
        int i = 0;
        
        for (ContentReference element : c)
        {
            internalAdd(index + i, element, maxSize, addToFullList);
        
            // The counter is checked after each add, so the loop stops once count elements are in.
            if (++i >= count)
            {
                break;
            }            
        }
        
        // For an empty c, count is 0 and the loop adds nothing.
        return count > 0;
    }
    
    @Override
    public ContentReference remove(int index)
    {
        try
        {
            ContentId oldContentId = getInternalList().remove(index);
            return createContentReference(oldContentId,  cmServer);
        }
        catch (CMException e)
        {
            throw new CMRuntimeException(e);
        }
    }
    
    @Override
    public void clear()
    {
        getInternalList().clear();
    }
    
    /**
     * Defines what will happen if an element is added to a full list.
     * 
     * <p> If true then the last element is removed to make room for the new one; if false
     * adding to a full list throws an {@link IllegalArgumentException}. </p>
     */
    public void setAllowAddToFullList(boolean contentListAllowAddToFull)
    {
        try
        {
            updateComponent("contentListAllowAddToFull",
                    String.valueOf(contentListAllowAddToFull));
        }
        catch (CMException e)
        {
            throw new CMRuntimeException(e);
        }
    }
    
    /**
     * Sets the maximum size of this list. If input is below <value> -1 </value> the
     * maximum is set to infinity (and -1).
     * 
     * Note that changing the maximum size to less then what it was before will not remove
     * the underlying content references.
     */
    public void setMaxSize(int contentReferenceListMaxSize)
    {
        try
        {
            if (contentReferenceListMaxSize < -1)
            {
                contentReferenceListMaxSize = -1;
            }
            
            // The value -1 means no limit, and it is written as null rather than as the string
            // "-1".
            String value =
                (contentReferenceListMaxSize != -1 ? String.valueOf(contentReferenceListMaxSize) : null);

            updateComponent("contentListMaxSize", value);
        }
        catch (CMException e)
        {
            throw new CMRuntimeException(e);
        }
    }
    
    /**
     * The rules are: null throws NullPointerException, a non-ContentReference throws
     * ClassCastException, and a meta data id wins over the referred id but must agree with it. If
     * both ids are null, IllegalArgumentException is thrown.
     */
    protected ContentId getIdToStore(Object element)
    {
        if (element == null) {
            throw new NullPointerException("Can not use null in ContentReferenceList");
        }
        
        if (element instanceof ContentReference) {
            ContentReference contentReference = (ContentReference)element;    
        
            ContentId refMetaDataId =
                contentReference.getReferenceMetaDataId();
    
            ContentId refContentId =
                contentReference.getReferredContentId();
    
            ContentId idToStore;
            
            // The reference meta data id is preferred over the referred content id
            if (refMetaDataId != null ) {
                verifyReferredContentId(refMetaDataId, refContentId);
                idToStore = refMetaDataId;
            }
            else {
                idToStore = refContentId;
            }
            
            if (idToStore == null) {
                throw new IllegalArgumentException("Both ContentIds in ContentReference are null");
            }
            
            return idToStore;
        }
        
        throw new ClassCastException("Expected ContentReference, was " + element.getClass().getName());
    }
    
    /**
     * This check passes silently when the meta data or either id cannot be looked up. It throws
     * IllegalArgumentException when the meta data is of the wrong type or points elsewhere.
     */
    protected void verifyReferredContentId(ContentId refMetaDataId, ContentId refContentId)
    {
        try
        {
            ContentRead refMetaData = null;
            
            try
            {
                refMetaData = cmServer.getContent(refMetaDataId);
            }
            catch (ContentOperationFailedException e)
            {
                // ok
                return;
            }
            
            // The id must name ReferenceMetaData, because its referred id is what gets compared
            // below.
            if (!(refMetaData instanceof ReferenceMetaData))
            {                
                throw new IllegalArgumentException(
                    "ReferenceMetaDataId in ContentReference is not a " + 
                    ReferenceMetaData.class.getName() + " was " + 
                    refMetaData.getClass().getName() + ")");
            }
            
            // check if the referredContentId is different
            ContentId storedRefContentId = 
                ((ReferenceMetaData)refMetaData).getReferredContentId();
            
            ContentId realStoredRefId = storedRefContentId;
            
            // Both ids are translated before the compare, so a symbolic id and the id it stands
            // for count as equal.
            if (realStoredRefId != null)
            {
                try
                {
                    realStoredRefId = cmServer.translateSymbolicContentId(realStoredRefId);
                }
                catch (ContentOperationFailedException e)
                {
                    // ok
                    return;
                }
            }
            
            ContentId realRefId = refContentId;
            
            if (realRefId != null) {
                try
                {
                    realRefId = cmServer.translateSymbolicContentId(realRefId);
                }
                catch (ContentOperationFailedException e)
                {
                    // ok
                    return;
                }
            }
            
            if (ObjectUtil.equals(realStoredRefId, realRefId)) {              
                return;
            }

            LockInfo lockInfo = refMetaData.getLockInfo();
            
            VersionedContentId latest = refMetaDataId.getLatestVersionId();
            
            // If the meta data is locked and a newer version exists, the check is repeated against
            // that latest version instead of failing.
            if (lockInfo != null && !latest.equals(refMetaDataId))
            {
                // The meta data is locked and a newer version exists, so verify against
                // the latest version instead.
                verifyReferredContentId(latest, refContentId);
                return;
            }
            
            throw new IllegalArgumentException(
                    "referredContentId in ReferenceMetaData differs from referredContentId of ContentReference (was " +
                    realStoredRefId + " and " + realRefId + ")");
        } catch (CMException e)
        {
            throw new CMRuntimeException(e);
        }
    }

    
    /**
     * Not used; the entries are read lazily through {@link #getInternalList()}.
     */
    @Override
    protected List<ContentReference> createInternalObject(ContentRead content,
            ReadOnlyCMServer cmServer, String contentReferenceGroupName)
        throws CMException
    {
        return null;
    }
    
    public void internalAdd(int index, ContentReference element,
                               int maxSize, boolean addToFullList)
    {
        List<ContentId> internalList = getInternalList();
     
        // The element is checked before a full list drops its last entry, so a refused element
        // leaves the list unchanged.
        ContentId contentId = getIdToStore(element);
        
        int size = internalList.size();
        
        if (maxSize != -1)
        {
            // On a full list, the add throws unless adding to a full list is allowed.
            if (maxSize < size + 1 && !addToFullList)
            {
                throw new IllegalArgumentException("Can't add to full content list");
            }
        
            // When adding to a full list is allowed, the last entry is dropped first. Example:
            // maxSize 3 and size 3 remove index 2, leaving size 2 for the insert.
            if (maxSize <= size)
            {
                internalList.remove(size - 1);
                --size;
            }
        }
    
        // An index past the end is moved to the end. After a drop, index 3 becomes 2.
        if (index > size)
        {
            index = size;
        }
    
        internalList.add(index, contentId);
    }

    protected void updateComponent(String componentName, String value) throws CMException
    {
        getContent().setComponent(contentReferenceGroupName, componentName, value);
    }
    
    protected void updateReference(String componentName, ContentId value) throws CMException
    {
        getContent().setContentReference(
                contentReferenceGroupName, componentName, value);
    }
    
    /**
     * The list is built on first use and rebuilt after clearCache. The method is synchronized so
     * that two threads do not each build one.
     */
    protected synchronized List<ContentId> getInternalList()
    {
        if (internalList == null)
        {
            try
            {
                this.internalList = new ContentIdList(getContent(), contentReferenceGroupName);
            }
            catch (CMException e1)
            {
                throw new CMRuntimeException(e1);
            }
        }
        
        return internalList;
    }
        
    protected Content getContent()
    {
        return (Content) contentRead;
    }
    
    @Override
    public void update(Observable o, Object arg)
    {
    }
    
    /**
     * Drops the cached internal list so that it is recreated on next access.
     */
    public synchronized void clearCache()
        throws CMException
    {
        this.internalList = null;
    }
    
    /**
     * Moves the list to a new group name. Will not delete any content reference meta data.
     */
    public synchronized void rename(String newContentReferenceGroupName)
        throws CMException
    {
        // Renaming to the current name does nothing. A null current name always proceeds with the
        // move.
        if (this.contentReferenceGroupName != null &&
            this.contentReferenceGroupName.equals(newContentReferenceGroupName)) 
        {
            return;
        }
        
        // The target group is cleared first, so old entries there are replaced, not merged. This
        // copy must happen before clear() below empties the source.
        ContentIdList newIdList = new ContentIdList(getContent(), newContentReferenceGroupName);
        newIdList.clear();
        newIdList.addAll(getInternalList());
        
        // This list writes the max size and the add-to-full flag under the new group name.
        ContentReferenceList newContentReferenceList =
            new ContentReferenceList(getContent(), cmServer, newContentReferenceGroupName);
        
        newContentReferenceList.setAllowAddToFullList(allowAddToFullList());
        newContentReferenceList.setMaxSize(getMaxSize());
        
        // The old group's entries and settings are removed while contentReferenceGroupName still
        // names the old group.
        clear();
        updateComponent("contentListAllowAddToFull", null);
        updateComponent("contentListMaxSize", null);
        // The cache is dropped after the switch, so the next access reads the new group.
        this.contentReferenceGroupName = newContentReferenceGroupName;
        clearCache();
    }
}
