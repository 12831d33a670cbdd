package com.dorvavia.cm.collections;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A Set which contains the component values of a component group with set
 * semantics (no duplicates).
 */
@PublicApi
public class ReadOnlyComponentSet extends AbstractSet<String>
{
    /**
     * This holds an unmodifiable view of the base set. Its iteration order is that of the base
     * set, which is unordered for the default HashSet.
     */
    Set<String> internalComponentSet;
    
    public ReadOnlyComponentSet(ContentRead contentRead, String componentGroupName)
        throws CMException
    {
        this(contentRead, componentGroupName, new HashSet<String>());
    }
    
    /**
     * You can choose your own implementation of {@link #internalComponentSet} here.
     * Note that this set must be empty.  
     */
    public ReadOnlyComponentSet(ContentRead content, String componentGroupName,
                                 Set<String> internalSetBase)
        throws CMException
    {
        if (internalSetBase == null) {
            throw new NullPointerException("internalSetBase was null");
        }
        
        // The base must be empty so that only this group's values end up in it.
        if (internalSetBase.size() != 0) {
            throw new IllegalArgumentException("internalSetBase already contains data");
        }

        this.internalComponentSet =
            createInternalComponentSet(content, componentGroupName, internalSetBase);
    }

    @Override
    public int size()
    {
        return internalComponentSet.size();
    }

    @Override
    public boolean contains(Object o)
    {
        return internalComponentSet.contains(o);
    }

    @Override
    public Iterator<String> iterator()
    {
        // The iterator's remove throws UnsupportedOperationException, because the set is
        // unmodifiable.
        return internalComponentSet.iterator();
    }

    /**
     * Subclass can override this method to replace the internal set with one of
     * its own.
     */
    protected Set<String> createInternalComponentSet(
            ContentRead content, String componentGroupName, Set<String> internalSetBase)
        throws CMException
    {
        String[] componentNames = content.getComponentNames(componentGroupName);
        
        if (componentNames != null)
        {
            for (int i = 0; i < componentNames.length; ++i)
            {
                // Values are stored, not names. Two components with equal values count once, so
                // size can be less than the number of components.
                internalSetBase.add(
                        content.getComponent(componentGroupName, componentNames[i]));
            }            
        }

        // The result is a view of internalSetBase.
        return Collections.unmodifiableSet(internalSetBase);
    }
}
