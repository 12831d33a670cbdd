/*
 * Caches time bin groups for one analyzer and fetches missing or stale ones through the manager's
 * remote support. The groups map holds, for each TimeSelection, either a holder array of last
 * access time and group, or a bare Long marking when a lookup last came back empty. Two other
 * tables keep, per resolution, the available selections and the latest selection, each stamped and
 * reused while the manager judges the stamp new enough. Reads of a group trigger an occasional
 * sweep that drops groups idle too long, and the public methods synchronize on the context.
 */
package com.dorvavia.statistics.thinclient.impl;

import com.dorvavia.common.collections.LRUCache;
import com.dorvavia.common.collections.WeakBackedMap;
import com.dorvavia.statistics.thinclient.ThinAnalyzerContext;
import com.dorvavia.statistics.thinclient.ThinTimeBinGroup;
import com.dorvavia.statistics.time.TimeInterval;
import com.dorvavia.statistics.time.TimeMultiSelection;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ThinAnalyzerContextImpl implements ThinAnalyzerContext {
    protected ThinManagerImpl manager; 

    /**
     * Values are either an Object[] holder {last access millis, group} or a Long time of an empty
     * lookup; the backing LRU cache is sized to maxGroups.
     */
    protected Map groups;
    protected String analyzerName;
    protected int maxGroups;

    /**
     * Starts at construction, so the first sweep comes no sooner than one clean period later.
     */
    private long _lastCleanTime = currentTimeMillis();
    /**
     * Both limits are in seconds: by default a sweep runs at most hourly and drops groups
     * untouched for two hours.
     */
    private long _cleanPeriodSeconds = 1 * 3600;
    private long _maxInactivityTime = 2 * 3600;
        
    /**
     * Maps a TimeResolution to an Object[] {fetch time Long, TimeMultiSelection}.
     */
    protected Hashtable cachedAvailables;
    /**
     * Both latest tables map a TimeResolution to {fetch time Long, TimeSelection}; one serves
     * closedOnly requests, the other open ones.
     */
    Hashtable closedOnlyLatestTimeSelection;
    Hashtable latestTimeSelection;
    
    public ThinAnalyzerContextImpl(ThinManagerImpl manager, String analyzerName, int maxGroups) {
        this.manager = manager;
        this.analyzerName = analyzerName;
        groups = new WeakBackedMap(new LRUCache(maxGroups));

        cachedAvailables = new Hashtable();
        closedOnlyLatestTimeSelection = new Hashtable();
        latestTimeSelection = new Hashtable();
        this.maxGroups = maxGroups;
    }
    
    private long currentTimeMillis()
    {
        return System.currentTimeMillis();
    }

    /**
     * Seconds, as cleanCacheIfNeeded divides elapsed millis by 1000 before comparing.
     */
    void setCleanPeriodSeconds(long t)
    {
        _cleanPeriodSeconds = t;
    }
    
    /**
     * Seconds; removeOlderThan multiplies it by 1000.
     */
    void setMaxInactivityTime(long t)
    {
        _maxInactivityTime = t;
    }
    
    public String getName() {
        return analyzerName;
    }
    
    public int size() {
        return groups.size();
    }
    
    /**
     * Holder layout: index 0 is the last access time, index 1 the group; the helpers below are its
     * only readers and writers.
     */
    private Object makeGroupHolder(ThinTimeBinGroup group)
    {
        return new Object[] {new Long(currentTimeMillis()), group};
    }

    private void updateAccessTime(Object[] holder)
    {
        holder[0] = new Long(currentTimeMillis());
    }
    
    private long getAccessTime(Object[] holder)
    {
        return ((Long) holder[0]).longValue();
    }

    private ThinTimeBinGroup getGroup(Object[] holder)
    {
        return (ThinTimeBinGroup) holder[1];
    }
    
    /**
     * Replaces any empty-lookup marker stored for the same selection.
     */
    synchronized void setGroup(TimeSelection selection, ThinTimeBinGroup group) {
        groups.put(selection, makeGroupHolder(group));
    }

    /**
     * A bare Long makes getGroup answer null while getCreateTime still reports when the empty
     * result was recorded.
     */
    protected synchronized void setNegativeTime(TimeSelection selection, Long time) {
        groups.put(selection, time);
    }
    
    /**
     * Runs the sweep first, then refreshes the access time on a hit; an empty-lookup marker also
     * yields null.
     */
    synchronized ThinTimeBinGroup getGroup(TimeSelection selection) {
        cleanCacheIfNeeded();
        
        Object obj = groups.get(selection);
        if (obj == null) return null;
        if (obj instanceof Object[]) {
            updateAccessTime((Object[]) obj);
            return getGroup((Object[]) obj);
        }
        else
            return null;
    }

    /**
     * Returns the marker time, the group's create time, or -1 when absent; unlike getGroup it runs
     * no sweep, though it still touches the access time.
     */
    protected synchronized long getCreateTime(TimeSelection selection) {
        Object obj = groups.get(selection);
        if (obj == null) return -1;
        
        if (obj instanceof Long) {
            return ((Long) obj).longValue();
        }
        else if (obj instanceof Object[])
        {
            updateAccessTime((Object[]) obj);
            
            return getGroup((Object[]) obj).getCreateTime();
        }
        else
            return -1;
    }

    /**
     * Keys are gathered first and removed afterwards so the map is not changed while its values
     * are iterated; the key used is the group's own selection, and Long markers are never removed
     * here.
     */
    protected synchronized void removeOlderThan(long maxSecondsSinceLastAccess)
    {
        long now = currentTimeMillis();
        List removes = new ArrayList();
        Iterator i = groups.values().iterator();
        while (i.hasNext()) {
            Object value = i.next();
            if (value instanceof Object[]) {
                ThinTimeBinGroup tbg = getGroup((Object[]) value);
                TimeSelection sel = tbg.getTimeSelection();
                long lastAccessTime = getAccessTime((Object[]) value);
                // Strictly greater: with 7200 seconds, a group read 7200001 ms ago goes, one read
                // exactly 7200000 ms ago stays.
                if (now - lastAccessTime > maxSecondsSinceLastAccess * 1000)
                    removes.add(sel);
            }
        }
        for (int i1 = 0; i1 < removes.size(); i1++)
        {
            groups.remove(removes.get(i1));
        }
    }
    
    protected synchronized void cleanCacheIfNeeded()
    {
        long now = currentTimeMillis();
        // Integer division: with a 3600 second period, 3599999 ms elapsed gives 3599 and no sweep,
        // 3600000 ms gives 3600 and a sweep.
        if (((now - _lastCleanTime) / 1000) >= _cleanPeriodSeconds)
        {
            _lastCleanTime = now;
            removeOlderThan(_maxInactivityTime);
        }
    }
    
    protected boolean isNewEnough(long time) {
        return manager.isNewEnough(time);
    }
    
    protected boolean isGroupNewEnough(ThinTimeBinGroup group) {
        // The cast succeeds only for ThinTimeBinGroupImpl instances.
        return isNewEnough(((ThinTimeBinGroupImpl) group).getCreateTime());
    }
    
    /**
     * The two latest-selection tables are left as they are.
     */
    public synchronized void clearCache() {
        cachedAvailables.clear();
        groups.clear();
    }

    /**
     * Serves the cached selection while its stamp is new enough, otherwise asks the remote side
     * and restamps the same array; on failure it returns null and the old entry stays.
     */
    public synchronized TimeMultiSelection getAvailableTimeBinGroups(TimeResolution timeResolution) {
        Object[] ci = (Object[]) cachedAvailables.get(timeResolution);
        if (ci != null) {
            long timeOfCachedAvailable = ((Long) ci[0]).longValue();
            TimeMultiSelection tms = (TimeMultiSelection) ci[1];
            if (isNewEnough(timeOfCachedAvailable)) {
                return tms;
            }
        }

        // Taken before the remote call, so the stamp never looks newer than the data.
        long timeOfCachedAvailable = getCurrentTime();
        try {
            TimeMultiSelection tms = manager.getThinRemoteSupport().getAvailableTimeBinGroups(analyzerName, timeResolution);
            if (ci == null) {
                ci = new Object[2];
            }
            ci[0] = new Long(timeOfCachedAvailable);
            ci[1] = tms;
            cachedAvailables.put(timeResolution, ci);
            return tms;
        } catch (Exception e) 
        {
            return null;
        }
    }

    public synchronized ThinTimeBinGroup getThinTimeBinGroup(TimeSelection selection)
    {
        try
        {
            return getThinTimeBinGroup(selection, null);
        }
        catch (Exception e)
        {
            return null;
        }
    }
    
    /**
     * Only a request without a key list reads from or writes a group to the cache; a key list
     * always goes to the remote side.
     */
    protected synchronized ThinTimeBinGroup getThinTimeBinGroup(TimeSelection selection, String[] keyList) throws Exception {
        ThinTimeBinGroup group = null;
  
        /* can return from cache if cached, and complete keylist. 
         */
        boolean isCachable = (keyList == null || keyList.length == 0);
        if (isCachable) {
            group = getGroup(selection);
            if (group != null) {
                // Closed groups are returned however old they are.
                if (group.isClosed())
                    return group;
                if (isGroupNewEnough(group))
                    return group;
            }
            else
            {
                long createTime = getCreateTime(selection);
                // A recent empty-lookup marker saves another remote call; the check for a positive
                // time rules out the -1 returned when nothing is stored.
                if (createTime > 0 && isNewEnough(createTime)) {
                    return null;
                }
            }
        }
        
        /* check if there IS a group for this time. */
        TimeMultiSelection tms = null;
        try {
            // If the available selections cannot be had, the availability check is skipped and the
            // remote fetch goes ahead.
            tms = getAvailableTimeBinGroups(selection.getTimeResolution());
        } catch (Exception e) {
        }
        if (tms != null) {
            TimeInterval ti = tms.findInterval(selection);
            // A selection outside every available interval is marked empty even when a key list
            // made the request uncachable.
            if (ti == null) {
                setNegativeTime(selection, new Long(getCurrentTime()));
                return null;
            }
        }
        
        group = null;
        
        try
        {
            // A failed fetch leaves group null, which the cachable path records as an empty
            // lookup.
            group = manager.getThinRemoteSupport().getThinTimeBinGroup(this, keyList, selection);
        }
        catch (Exception e)
        {
        }
        
        if (isCachable) {
            if (group != null) {
                setGroup(selection, group);
            }
            else {
                setNegativeTime(selection, new Long(getCurrentTime()));
            }
        }

        return group;
    }

    public synchronized ThinTimeBinGroup getLatestThinTimeBinGroup(TimeResolution res) {
        return getLatestThinTimeBinGroup(res, true);
    }

    /**
     * An absent cache entry yields a stamp of 0, tested like any other; a failed remote call
     * leaves the old entry and latest null, so null is returned. A null latest from the remote
     * side is cached too.
     */
    public synchronized ThinTimeBinGroup getLatestThinTimeBinGroup(
            TimeResolution res, boolean closedOnly) {
        ThinTimeBinGroup tbg = null;
        TimeSelection latest = null;
    
        Hashtable cache = closedOnly ? closedOnlyLatestTimeSelection  : latestTimeSelection;
    
        Object[] cacheItem = (Object[]) cache.get(res);
        long cacheTime = 0L;
        if (cacheItem != null) {
            cacheTime = ((Long) cacheItem[0]).longValue();
        }
    
        if (isNewEnough(cacheTime)) {
            if (cacheItem != null) {
                latest = (TimeSelection) cacheItem[1];
            }
        } else {
            try {
                ThinRemoteSupport remote = manager.getThinRemoteSupport();
                latest = remote.getLatestNonEmptyTimeSelection(manager, analyzerName, res, closedOnly);
    
                cacheItem = new Object[2];
                cacheItem[0] = new Long(getCurrentTime());
                cacheItem[1] = latest;
                cache.put(res, cacheItem);
            } catch (Exception e) {
            }
        }
    
        if (latest != null) {
            try {
                // Goes through the cachable path with no key list, so the group is served from or
                // stored in the group cache.
                tbg = getThinTimeBinGroup(latest);
            } catch (Exception e) {
                return null;
            }
        }
    
        return tbg;
    }

    /**
     * Lists only real groups, skipping empty-lookup markers, and leaves access times untouched.
     */
    List getCachedGroups()
    {
        List list = new ArrayList(groups.size());
        Iterator i = groups.values().iterator();
        while (i.hasNext())
        {
            Object o = i.next();
            if (o instanceof Object[])
            {
                list.add(getGroup((Object[]) o));
            }
        }
        return list;
    }
    
    /**
     * Stamps for available and latest selections and empty-lookup markers come from the manager's
     * clock, while holder access times use the system clock.
     */
    public long getCurrentTime() {
        return manager.getCurrentTime(); 
    }
    
}
