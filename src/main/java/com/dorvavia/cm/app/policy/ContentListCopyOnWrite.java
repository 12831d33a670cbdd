/*
 * Presents a content list that reads from a plain list of content ids until the first change, then
 * copies those ids into the target content list and works on the target from then on. While
 * _srcList is non-null, reads are answered from it, with entries built from the referred id alone
 * and no table-of-contents ids. Once copyOnWrite has run, _srcList is null and every call goes
 * straight to the target. Each changing method except setAllowAddToFullList calls copyOnWrite
 * before delegating, so the change lands on a target that already holds the source entries. After
 * the copy, the wrapper policy is told that its default value was overridden.
 */
package com.dorvavia.cm.app.policy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CMRuntimeException;
import com.dorvavia.cm.collections.ContentList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

/**
 * The mode switches once, from source to target: only the constructor and copyOnWrite assign
 * _srcList, and copyOnWrite only ever sets it to null.
 */
@SuppressWarnings("deprecation")
public class ContentListCopyOnWrite implements ContentList
{
    /**
     * Source ids shown until the first write, with null meaning the target list is in use. The
     * field is not final because copyOnWrite clears it.
     */
    private List<ContentId> _srcList;
    private final ContentList _targetContentList;
    private final ContentListWrapperPolicy _contentListWrapperPolicy;

    public ContentListCopyOnWrite(List<ContentId> srcList, ContentList targetContentList,
        ContentListWrapperPolicy contentListWrapperPolicy) 
    {
        this._srcList = srcList;
        _targetContentList = targetContentList;
        _contentListWrapperPolicy = contentListWrapperPolicy;
    }

    @Override
    public String getContentListStorageGroup()
        throws CMException
    {
        return _targetContentList.getContentListStorageGroup();
    }

    @Override
    public ContentReference getEntry(int index)
        throws CMException
    {
        // In source mode the reference is built from the referred id alone, with no reference
        // metadata id passed in.
        if (_srcList  != null) 
        {
            return new ContentReference(_srcList.get(index));
        }
        return _targetContentList.getEntry(index);
    }

    @Override
    public int size()
    {
        if (_srcList != null)
        {
            return _srcList.size(); 
        }
        return _targetContentList.size();
    }

    @Override
    public ContentId getTocEntryId(int index)
        throws CMException
    {
        // Source entries have no table-of-contents entries, so null is returned for any index.
        if (_srcList != null)
        {
            return null; 
        }
        return _targetContentList.getTocEntryId(index);
    }

    @Override
    public List<ContentId> getTocEntryIds()
        throws CMException
    {
        if (_srcList != null)
        {
            // A fixed-size list of nulls, one per source entry, so its size matches size(); three
            // source ids give [null, null, null].
            ContentId[] ids = new ContentId[_srcList.size()];
            return Arrays.asList(ids); 
        }
        return _targetContentList.getTocEntryIds();
    }

    @Override
    public ContentId getReferredContentId(int index)
        throws CMException
    {
        if (_srcList != null)
        {
            return _srcList.get(index);
        }
        return _targetContentList.getReferredContentId(index);
    }

    @Override
    public List<ContentId> getReferredContentIds()
        throws CMException
    {
        if (_srcList != null)
        {
            // A copy, so a caller changing the result does not change the source list.
            return new ArrayList<ContentId>(_srcList);
        }
        return _targetContentList.getReferredContentIds();
    }

    @Override
    public int indexOf(ContentId contentId)
        throws CMException
    {
        if (_srcList != null)
        {
            return _srcList.indexOf(contentId);
        }

        return _targetContentList.indexOf(contentId);
    }

    @Override
    public ListIterator<ContentReference> getListIterator()
    {
        if (_srcList != null)
        {
            // The snapshot is wrapped as unmodifiable, so set, add and remove on the iterator
            // throw rather than change a list that neither the source nor the target would see.
            List<ContentReference> reference = new ArrayList<ContentReference>();
            for (ContentId id : _srcList) 
            {
                reference.add(new ContentReference(id));
            }
            return Collections.unmodifiableList(reference).listIterator();
        }
        
        return _targetContentList.getListIterator();
    }

    /**
     * Read-only state, storage group, maximum size and the full-list flag are always taken from
     * the target, even before the copy.
     */
    @Override
    public boolean isReadOnly()
    {
        return _targetContentList.isReadOnly();
    }

    @Override
    public ContentId add(int index, ContentId referredContentId,
        boolean createTocEntry)
        throws CMException
    {
        // The copy runs first, so the index is resolved against a target that holds the source
        // entries. For example, with source [A, B], add(1, C, ...) copies A and B to positions 0
        // and 1 before C is passed to the target at index 1.
        copyOnWrite();        
        return _targetContentList.add(index, 
            referredContentId, createTocEntry);
    }

    @Override
    public void add(int index, ContentReference contentRef)
        throws CMException
    {
        copyOnWrite();
        _targetContentList.add(index, contentRef);
    }

    
    @Override
    public List<ContentId> add(int index,
        List<ContentId> referredContentIds, boolean createTocEntries)
        throws CMException
    {
        copyOnWrite();
        return _targetContentList.add(index, 
            referredContentIds, createTocEntries);
    }

    @Override
    public void add(int index, List<ContentReference> contentRefs)
        throws CMException
    {
        copyOnWrite();
        _targetContentList.add(index, contentRefs);
    }

    @Override
    public void setEntry(int index, ContentReference contentRef)
        throws CMException
    {
        copyOnWrite();
        _targetContentList.setEntry(index, contentRef);
    }

    @Override
    public void move(int oldIndex, int newIndex)
        throws CMException
    {
        copyOnWrite();
        _targetContentList.move(oldIndex, newIndex);
    }

    @Override
    public void rearrange(int[] newOrder)
        throws CMException
    {
        copyOnWrite();
        _targetContentList.rearrange(newOrder);
    }

    @Override
    public Object remove(int index)
    {
        // remove(int) declares no checked exception, so a CMException from the copy is rethrown
        // unchecked as a CMRuntimeException.
        try 
        {
            copyOnWrite(); 
        } 
        catch (CMException e)
        {
            throw new CMRuntimeException(e);
        }
        
        return _targetContentList.remove(index);
    }

    @Override
    public void remove(int[] indices)
        throws CMException
    {
        copyOnWrite();
        _targetContentList.remove(indices);
    }

    @Override
    public int getMaxSize()
        throws CMException
    {
        return _targetContentList.getMaxSize();
    }

    @Override
    public void setMaxSize(int maxSize)
        throws CMException
    {
        copyOnWrite();
        _targetContentList.setMaxSize(maxSize);
    }

    @Override
    public void setAllowAddToFullList(boolean addToFullList)
        throws CMException
    {
        // This goes to the target without copying, so the source ids stay in use and the default
        // is not marked as overridden.
        _targetContentList.setAllowAddToFullList(addToFullList);
    }

    @Override
    public boolean allowAddToFullList()
        throws CMException
    {
        return _targetContentList.allowAddToFullList();
    }

    @Override
    public void rename(String newContentReferenceGroupName)
        throws CMException
    {
        copyOnWrite();
        _targetContentList.rename(newContentReferenceGroupName);
    }
    
    /**
     * Source entries are added at positions 0 to n-1, ahead of anything the target already holds.
     * Clearing _srcList only after the loop keeps reads on the source until every entry has been
     * added. After that, later calls do nothing, and the wrapper policy is told once that its
     * default value was overridden.
     */
    private void copyOnWrite()
        throws CMException
    {
        if (_srcList != null)
        {
            for (int i = 0; i < _srcList.size(); i++)
            {
                _targetContentList.add(i, new ContentReference(_srcList.get(i)));
            }
            _srcList = null;
            _contentListWrapperPolicy.defaultValueOverridden(true); 
                    
        }
    }
}
