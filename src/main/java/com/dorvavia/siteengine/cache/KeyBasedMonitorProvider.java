package com.dorvavia.siteengine.cache;

import java.util.HashMap;

/**
 * Creates a simple monitor object implementation that makes it possible
 * lock threads during fetchers and cache access. This implementation
 * makes only a monitor object for each key object in the DataFetcher.
 */
public class KeyBasedMonitorProvider implements MonitorProvider
{
    private HashMap keyMap = new HashMap();
    
    /**
     * Synchronized so that two threads asking with equal keys always get the same stored key
     * object back as their monitor, never two different ones.
     */
    public synchronized Object getMonitor(DataFetcher dataFetcher)
    {
        Object key = dataFetcher.getKey();
        Object storedKey;
        
        if ((storedKey = keyMap.get(key)) == null)
        {   
            storedKey = key;
            keyMap.put(key, key);
        }
        
        return storedKey;
    }
}
