/*
 * Wraps a plain list of ContentReference entries and a storage group name as a ContentListRead
 * that reports itself read-only. Index-based getters go through getEntry. The id-list getters walk
 * the entries and build fresh lists in entry order.
 */
package com.dorvavia.cm.client.filter;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.collections.ContentListRead;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

class ListContentList implements ContentListRead
{
    /**
     * The list is kept as given, without a copy, so later changes to the caller's list show
     * through. Each element must be a ContentReference, or the casts throw ClassCastException.
     */
    private final List entries;
    private final String storageGroup;

    public ListContentList (List entries, String storageGroup)
    {
        this.entries = entries;
        this.storageGroup = storageGroup;
    }

    public String getContentListStorageGroup ()
    {
        return storageGroup;
    }

    public ContentReference getEntry (int index)
        throws CMException
    {
        // An index outside 0..size()-1 throws IndexOutOfBoundsException from the underlying list.
        return (ContentReference)entries.get (index);
    }

    public ContentId getTocEntryId (int index)
        throws CMException
    {
        // The table-of-contents entry id is the entry's reference meta data id.
        return getEntry (index).getReferenceMetaDataId ();
    }

    public List getTocEntryIds ()
        throws CMException
    {
        // Builds a new list in entry order, and any null id is added as it is.
        List retVal = new ArrayList ();
        for (Iterator iterator = entries.iterator(); iterator.hasNext();)
        {
            ContentReference ref = (ContentReference)iterator.next();
            retVal.add (ref.getReferenceMetaDataId ());
        }
        return retVal;
    }

    public ContentId getReferredContentId (int index)
        throws CMException
    {
        return getEntry (index).getReferredContentId ();
    }

    public List getReferredContentIds () throws CMException
    {
        List retVal = new ArrayList ();
        for (Iterator iterator = entries.iterator(); iterator.hasNext();)
        {
            ContentReference ref = (ContentReference)iterator.next();
            retVal.add (ref.getReferredContentId ());
        }
        return retVal;
    }

    public int indexOf (ContentId contentId)
        throws CMException
    {
        // This always throws, so callers cannot look up a position by id on this list.
        throw new UnsupportedOperationException ("IndexOf not implemented");
    }

    public int size ()
    {
        return entries.size ();
    }

    public ListIterator getListIterator ()
    {
        return entries.listIterator ();
    }

    public boolean isReadOnly ()
    {
        return true;
    }
}
