package com.dorvavia.cm.collections;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map from content reference names to content identifiers displaying the content
 * references belonging to a given group.
 */
@PublicApi
public class ReadOnlyContentIdMap extends AbstractMap<String, ContentId>
{
    /**
     * This holds an unmodifiable view of the base map, filled once in the constructor.
     */
    Map<String, ContentId> internalContentReferenceMap;

    public ReadOnlyContentIdMap(ContentRead content,
                                 String contentReferenceGroupName)
        throws CMException
    {
        this(content, contentReferenceGroupName, new HashMap<String,ContentId>());
    }
    
    /**
     * You can choose your own implementation of {@link #internalContentReferenceMap} here.
     * Note that this map must be empty.  
     */
    public ReadOnlyContentIdMap(ContentRead content,
                                 String contentReferenceGroupName,
                                 Map<String, ContentId> internalMapBase)
        throws CMException
    {
        if (internalMapBase == null) {
            throw new NullPointerException("internalMapBase was null");
        }
        
        if (internalMapBase.size() != 0) {
            // The base must be empty so that only this group's references end up in it.
            throw new IllegalArgumentException("internalMapBase already contains data");
        }

        this.internalContentReferenceMap =
            createInternalContentReferenceMap(content, contentReferenceGroupName, internalMapBase);
    }

    /**
     * @return how many content references there are in the group
     */
    @Override
    public int size()
    {
        return internalContentReferenceMap.size();
    }

    /**
     * Get the ContentId of the content reference that has the given name in 
     * the group.
     */ 
    @Override
    public ContentId get(Object key)
    {
        return internalContentReferenceMap.get(key);
    }

    /**
     * Whether there is a content reference in the group with the given key.
     */
    @Override
    public boolean containsKey(Object o)
    {
        return internalContentReferenceMap.containsKey(o);
    }

    /**
     * Whether there is a content reference in the group whose destination
     * is the given content ID.
     */
    @Override
    public boolean containsValue(Object o)
    {
        return internalContentReferenceMap.containsValue(o);
    }

    @Override
    public Set<Map.Entry<String, ContentId>> entrySet()
    {
        return internalContentReferenceMap.entrySet();
    }

    /**
     * Subclass can override this method to replace the internal map with one of
     * its own.
     */
    protected Map<String, ContentId> createInternalContentReferenceMap(
            ContentRead content, String contentReferenceGroupName, Map<String, ContentId> internalMapBase)
        throws CMException
    {
        // A null name array gives an empty map.
        String[] contentReferenceNames = content.getContentReferenceNames(contentReferenceGroupName);

        if (contentReferenceNames != null)
        {
            for (int i = 0; i < contentReferenceNames.length; ++i)
            {
                // Every reference name becomes a key, numeric or not. This differs from
                // ReadOnlyContentIdList, which orders its entries by sorted entry names.
                internalMapBase.put(contentReferenceNames[i],
                        content.getContentReference(contentReferenceGroupName,
                                contentReferenceNames[i]));
            }
        }

        // The result is a view, so later changes to internalMapBase by whoever passed it in show
        // through. Mutations through this map or its entry set throw
        // UnsupportedOperationException.
        return Collections.unmodifiableMap(internalMapBase);
    }
}
