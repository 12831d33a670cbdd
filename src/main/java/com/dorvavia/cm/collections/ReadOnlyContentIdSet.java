/*
 * Reads the content ids of all references in a content reference group once, when the set is
 * built, and exposes them as an unmodifiable set. The constructor checks the given base set, then
 * createInternalContentIdSet fills it by looking up each reference name and wraps it; size,
 * contains and iterator all delegate to that wrapped set.
 */
package com.dorvavia.cm.collections;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A set which contains the content ids referenced from a content reference group.
 */
@PublicApi
public class ReadOnlyContentIdSet extends AbstractSet<ContentId>
{
    Set<ContentId> internalContentIdSet;
    
    public ReadOnlyContentIdSet(ContentRead contentRead, String contentReferenceGroupName)
        throws CMException
    {
        this(contentRead, contentReferenceGroupName, new HashSet<ContentId>());
    }
    
    /**
     * You can choose your own implementation of {@link #internalContentIdSet} here.
     * Note that this set must be empty.  
     */
    public ReadOnlyContentIdSet(ContentRead content, String contentReferenceGroupName,
                                 Set<ContentId> internalSetBase)
        throws CMException
    {
        if (internalSetBase == null) {
            throw new NullPointerException("internalSetBase was null");
        }
        
        // Requiring an empty base keeps ids that were not read from the group out of the result.
        if (internalSetBase.size() != 0) {
            throw new IllegalArgumentException("internalSetBase already contains data");
        }

        this.internalContentIdSet =
            createInternalContentIdSet(content, contentReferenceGroupName, internalSetBase);
    }

    @Override
    public int size()
    {
        return internalContentIdSet.size();
    }

    @Override
    public boolean contains(Object o)
    {
        return internalContentIdSet.contains(o);
    }

    @Override
    public Iterator<ContentId> iterator()
    {
        return internalContentIdSet.iterator();
    }

    /**
     * Subclass can override this method to replace the internal set with one of
     * its own.
     */
    protected Set<ContentId> createInternalContentIdSet(
            ContentRead content, String contentReferenceGroupName, Set<ContentId> internalSetBase)
        throws CMException
    {
        String[] contentReferenceNames = content.getContentReferenceNames(contentReferenceGroupName);
        
        // A null name array leaves the set empty instead of failing.
        if (contentReferenceNames != null)
        {
            for (int i = 0; i < contentReferenceNames.length; ++i)
            {
                // References that point to the same id collapse into one entry, so names "a" and
                // "b" both referring to one id give a size of 1.
                internalSetBase.add(
                        content.getContentReference(contentReferenceGroupName, contentReferenceNames[i]));
            }            
        }

        // The wrapper is a view, so a caller holding the base set can still change what this set
        // shows, while removal through the iterator throws UnsupportedOperationException.
        return Collections.unmodifiableSet(internalSetBase);
    }
}
