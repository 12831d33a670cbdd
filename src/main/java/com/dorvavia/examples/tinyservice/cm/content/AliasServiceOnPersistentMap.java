/*
 * Maps an alias, given as group and name, to a content id in a persistent hash map on disk, with
 * an LRU cache chained in front by MapChainer. The constructor opens the store; set, get and the
 * two unregister methods then work through one synchronized map, and close shuts the disk store.
 */
package com.dorvavia.examples.tinyservice.cm.content;

import com.dorvavia.common.collections.HashMapPersistent;
import com.dorvavia.common.collections.LRUCache;
import com.dorvavia.common.collections.MapChainer;
import com.dorvavia.common.io.RuntimeIOException;
import com.dorvavia.service.cm.api.ContentId;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stores simple aliases in HashMapPersistent
 */
public class AliasServiceOnPersistentMap
{
    /**
     * Kept apart from _map so close can reach the disk store directly.
     */
    private HashMapPersistent<String, ContentId> _persistentMap;
    private Map<String, ContentId> _map;

    public AliasServiceOnPersistentMap(File dir, String fileName)
    {
    	LRUCache<String, ContentId> cache = new LRUCache<String, ContentId>(1024);
    	 try
 		{
    		_persistentMap = new HashMapPersistent<String, ContentId>(dir, fileName);
 		} catch (IOException e)
 		{
 			throw new RuntimeIOException(e);
 		}
    	// synchronizedMap makes each single call on the map atomic.
    	_map = Collections.synchronizedMap(new MapChainer<String, ContentId>(cache, _persistentMap));
    }

    
    /** 
     * Add a new alias or change an existing one.
     */
    public void set(String group, String name, ContentId contentId)
    {
    	// The key is group and name joined with no separator, so get and unregisterAlias must
    	// build it the same way.
    	_map.put(group + name, contentId);
    }

    /**
     * Retrieve the alias content for name and class, or null if it does not exist
     */
    public ContentId get(String group, String name)
    {
    	return _map.get(group + name);
    }
    
    public void close()
        throws IOException
    {
    	_persistentMap.close();
    }

    /**
     * Collects every key whose value equals contentId first and removes them afterwards, since
     * removing during the entry iteration would break the iterator.
     */
    public void unregisterAliasesForId(ContentId contentId)
    {
        List<String> keys = new ArrayList<String>(3);
        
        Iterator<Map.Entry<String, ContentId>> iterator = _map.entrySet().iterator();
        while(iterator.hasNext()) {
            Map.Entry<String, ContentId> mapEntry = iterator.next();
            if (mapEntry.getValue().equals(contentId)) {
                keys.add(mapEntry.getKey());
            }
        }
        
        for (String key: keys)
        {
            _map.remove(key);
        }
    }

    public void unregisterAlias(String group, String name)
    {
        _map.remove(group + name);
    }

}
