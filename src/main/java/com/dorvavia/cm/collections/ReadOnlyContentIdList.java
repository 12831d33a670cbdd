package com.dorvavia.cm.collections;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.collections.impl.InternalContentListUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A List with the content ids of a content reference group, using list semantics. The
 * entries are ordered by the sorted entry names of the group.
 */
@PublicApi
public class ReadOnlyContentIdList extends AbstractList<ContentId>
{
    /**
     * This holds an unmodifiable view of the base list, filled once in the constructor.
     */
    List<ContentId> internalContentIdList;

    public ReadOnlyContentIdList(ContentRead content,
                                  String contentReferenceGroupName)
        throws CMException
    {
        this(content, contentReferenceGroupName, new ArrayList<ContentId>());
    }
    
    /**
     * You can choose your own implementation of {@link #internalContentIdList} here.
     * Note that this list must be empty.  
     */
    public ReadOnlyContentIdList(ContentRead content,
                                  String contentReferenceGroupName,
                                  List<ContentId> internalListBase)
        throws CMException
    {
        if (internalListBase == null) {
            throw new NullPointerException("internalListBase was null");
        }
        
        if (internalListBase.size() != 0) {
            // The base must be empty because the content ids are appended to it.
            throw new IllegalArgumentException("internalListBase already contains data");
        }

        this.internalContentIdList =
            createInternalContentIdList(content, contentReferenceGroupName, internalListBase);
    }
    
    /**
     * Returns <value> Integer.MAX_VALUE </value> if the list contains more than that 
     * many elements. 
     */
    @Override
    public int size()
    {
        return internalContentIdList.size();
    }

    @Override
    public boolean contains(Object elem)
    {
        return indexOf(elem) >= 0;
    }

    @Override
    public int indexOf(Object elem)
    {
        return internalContentIdList.indexOf(elem);
    }

    @Override
    public int lastIndexOf(Object elem)
    {
        return internalContentIdList.lastIndexOf(elem);
    }
    
    @Override
    public ContentId get(int index)
    {
        return internalContentIdList.get(index);
    }

    /**
     * Subclass can override this method to replace the internal list with one of
     * its own.
     */
    protected List<ContentId> createInternalContentIdList(
            ContentRead content, String contentReferenceGroupName, List<ContentId> internalListBase)
        throws CMException
    {
        // The entry order comes from these sorted names. A null result gives an empty list.
        List<Integer> sortedListEntryNames = InternalContentListUtil.getSortedContentListEntryNames(
                content, contentReferenceGroupName);

        if (sortedListEntryNames != null)
        {
            for (int i = 0; i < sortedListEntryNames.size(); ++i)
            {
                // Each sorted name is turned back into a string to look up its content reference.
                String name = String.valueOf(sortedListEntryNames.get(i));

                internalListBase.add(content.getContentReference(
                        contentReferenceGroupName, name));
            }
        }

        // The result is a view, so later changes to internalListBase by whoever passed it in show
        // through.
        return Collections.unmodifiableList(internalListBase);
    }
}
