/*
 * Caches major metadata from a MajorService in a statistics-tracking in-memory map, chained with a
 * disk-backed map when a cache directory is given. One map holds three kinds of keys: each major's
 * Integer id and its name, plus ALL_MAJORS mapped to the full MajorInfo array. A lookup that
 * misses loads the full list through getHandledMajors. A refresh clears and repopulates every key
 * while holding the memory lock and then the persistent lock. The persistent maintenance methods
 * do nothing when no directory was given.
 */
package com.dorvavia.service.cm.basic.content;

import com.dorvavia.common.collections.CollectionStatistics;
import com.dorvavia.common.collections.HashMapPersistent;
import com.dorvavia.common.collections.MapChainer;
import com.dorvavia.common.collections.StatisticsMapWrapper;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.content.MajorInfo;
import com.dorvavia.service.cm.api.content.MajorService;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MajorServiceCaching implements MajorService
{
    private static final Logger LOG = LogUtil.getLog();
    
    /**
     * Reserved key for the full array; it shares the key space with major names, so cachePut and
     * lookups treat it specially.
     */
    protected static final String ALL_MAJORS = "ALL MAJORS";

    /**
     * Lookup view: the MapChainer over the memory and persistent maps, or just the synchronized
     * memory map when there is no cache directory.
     */
    private final Map _majorCache;
    private final Map _memoryMajorCacheSyncMap;
    private final StatisticsMapWrapper _memoryMajorCache;
    
    private final Map _persistentMajorCacheSyncMap;
    private final HashMapPersistent _persistentMajorCache;

    private final MajorService _majorService;

    public MajorServiceCaching(MajorService majorService, File contentCacheRootDir)
            throws IOException
    {
        this._majorService = majorService;
        this._memoryMajorCache = new StatisticsMapWrapper(new HashMap());
        this._memoryMajorCacheSyncMap = Collections.synchronizedMap(_memoryMajorCache);
        
        if (contentCacheRootDir != null)
        {
            _persistentMajorCache = new HashMapPersistent(
                    contentCacheRootDir, "major");
            _persistentMajorCacheSyncMap = Collections
                    .synchronizedMap(_persistentMajorCache);
            this._majorCache = new MapChainer(_memoryMajorCacheSyncMap,
                    _persistentMajorCacheSyncMap);
        }
        else
        {
            _persistentMajorCache = null;
            _persistentMajorCacheSyncMap = null;
            this._majorCache = _memoryMajorCacheSyncMap;
        }

    }

    /**
     * Forces a server reload. A CMSServerException, such as when disconnected, is logged at FINE
     * and leaves the existing cache as it was, because the server call precedes any change.
     */
    public void flush()
    {
        try
        {
            refreshHandledMajors();
        }
        catch (CMSServerException e)
        {
            LOG.log(Level.FINE, "Failed to clear majorcache (not allowed when disconnected).", e);
        }
    }

    protected void cachePut(MajorInfo mi)
    {
        _majorCache.put(new Integer(mi.getId()), mi);
        // A major literally named ALL MAJORS is stored by id only, so it cannot overwrite the
        // array entry.
        if (!ALL_MAJORS.equals(mi.getName()))
        {
            _majorCache.put(mi.getName(), mi);
        }
    }

    public void clearPersistentCache() throws IOException
    {
        if (_persistentMajorCacheSyncMap != null)
        {
            synchronized (_persistentMajorCacheSyncMap)
            {
                // The rebuild runs under the synchronized wrapper's own monitor, the same lock its
                // get and put use, so no map access interleaves with it.
                _persistentMajorCache.rebuild();
            }
        }
    }

    public void close() throws IOException
    {
        if (_persistentMajorCacheSyncMap != null)
        {
            synchronized (_persistentMajorCacheSyncMap)
            {
                _persistentMajorCache.close();
            }
        }
    }

    public void sync() throws IOException
    {
        if (_persistentMajorCacheSyncMap != null)
        {
            synchronized (_persistentMajorCacheSyncMap)
            {
                _persistentMajorCache.sync();
            }
        }
    }
    
    public CollectionStatistics getMemoryStatistics()
    {
        return _memoryMajorCache.getStatistics();
    }
    
    public CollectionStatistics getPersistentStatistics()
    {
        if (_persistentMajorCache != null)
        {
            return _persistentMajorCache.getStatistics();
        }
        else
        {
            return null;
        }
    }

    public MajorInfo getMajorByName(String name) throws CMSServerException
    {
        return getFromCacheOrRefreshFromServer(name);
    }

    public MajorInfo getMajorInfo(int major) throws CMSServerException
    {
        return getFromCacheOrRefreshFromServer(new Integer(major));
    }
    
    /**
     * Get a given major from cache or update cache if missed. 
     */
    private MajorInfo getFromCacheOrRefreshFromServer(Object key)
    {
        // Guards the reserved key; without it, getMajorByName("ALL MAJORS") would fetch the array
        // and fail the MajorInfo cast.
        if (ALL_MAJORS.equals(key))
        {
            return null;
        }
        
        MajorInfo mi = (MajorInfo) _majorCache.get(key);
        
        if (mi == null)
        {
            // Reloads only if the ALL_MAJORS entry is missing. For example, if the array is cached
            // but id 7 is absent, getMajorInfo(7) makes no server call and returns null. The call
            // dispatches to any subclass override.
            getHandledMajors();
            mi = (MajorInfo) _majorCache.get(key);
        }
        
        return mi;
    }

    public MajorInfo[] getHandledMajors() throws CMSServerException
    {
        MajorInfo[] majorInfo = (MajorInfo[]) _majorCache
                .get(ALL_MAJORS);

        if (majorInfo == null)
        {
            majorInfo = refreshHandledMajors();
        }

        return majorInfo;
    }

    /**
     * Fetch list of all majors from remote call and update cache of all majors
     * and each major individually.
     */
    private MajorInfo[] refreshHandledMajors()
    {
        // The remote call runs before any lock is taken, so readers are not blocked during it; the
        // memory lock is then taken before the persistent one.
        MajorInfo[] majorInfos = _majorService.getHandledMajors();

        synchronized (_memoryMajorCacheSyncMap)
        {
            if (_persistentMajorCacheSyncMap != null)
            {
                synchronized (_persistentMajorCacheSyncMap)
                {
                    populateCache(majorInfos);
                }
            }
            else
            {
                populateCache(majorInfos);
            }
        }
        return majorInfos;
    }

    private void populateCache(MajorInfo[] majorInfos)
    {
        // Clearing first drops keys for majors the server no longer lists.
        _majorCache.clear();
        _majorCache.put(ALL_MAJORS, majorInfos);

        for (int i = 0; i < majorInfos.length; i++)
        {
            cachePut(majorInfos[i]);
        }
    }
}
