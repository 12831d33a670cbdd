package com.dorvavia.statistics.server.impl;

import com.dorvavia.statistics.KeyedTimeBin;
import com.dorvavia.statistics.TimeBinFilter;
import com.dorvavia.statistics.TimeBinGroup;
import com.dorvavia.statistics.time.TimeMultiSelection;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The time bin groups of one analyzer at one resolution: the ones in memory, a soft cache of
 * groups loaded from storage or a remote manager, and the set of stored selections.
 */
class TimeBinGroups {
    protected static final String CLASS = TimeBinGroups.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    protected TimeResolution timeResolution;
    protected ManagerInternal manager;
    protected TreeMap<TimeSelection, TimeBinGroupImpl> groups = new TreeMap<TimeSelection, TimeBinGroupImpl>();
    protected Map<TimeSelection, SoftReference<TimeBinGroupImpl>> softGroups =
        new HashMap<TimeSelection, SoftReference<TimeBinGroupImpl>>();
    /** Stored selections, read from the storage on first use. */
    protected TreeSet<TimeSelection> stored;

    TimeBinGroups(TimeResolution timeResolution, ManagerInternal manager) {
        this.timeResolution = timeResolution;
        this.manager = manager;
    }

    public TimeResolution getTimeResolution() {
        return timeResolution;
    }

    public synchronized void putTimeBinGroup(TimeBinGroupImpl group) {
        groups.put(group.getTimeSelection(), group);
        softGroups.remove(group.getTimeSelection());
    }

    /** Caches a group that memory cleanup need not see; it may be dropped when memory is low. */
    public synchronized void putTimeBinGroupSoft(TimeBinGroupImpl group) {
        if (!groups.containsKey(group.getTimeSelection())) {
            softGroups.put(group.getTimeSelection(), new SoftReference<TimeBinGroupImpl>(group));
        }
    }

    public synchronized void removeTimeBinGroup(TimeSelection sel) {
        groups.remove(sel);
        softGroups.remove(sel);
    }

    /** A copy of the in-memory groups by selection, oldest first. */
    public synchronized SortedMap getTimeSelections() {
        return new TreeMap<TimeSelection, TimeBinGroupImpl>(groups);
    }

    /** A copy of the in-memory groups by selection, newest first. */
    public synchronized SortedMap getTimeSelectionsNewestFirst() {
        TreeMap<TimeSelection, TimeBinGroupImpl> map =
            new TreeMap<TimeSelection, TimeBinGroupImpl>(Collections.reverseOrder());
        map.putAll(groups);
        return map;
    }

    public TimeBinGroupImpl getTimeBinGroup(TimeSelection sel, ManagerAnalyzerContext context,
                                            boolean checkPersistent, boolean closedOnly) {
        return getTimeBinGroup(sel, context, checkPersistent, null, true, closedOnly);
    }

    /**
     * The group of sel from memory, the soft cache or, with checkPersistent, the storage; null
     * if none, or if closedOnly and the group is open. A filtered load is never cached.
     */
    public TimeBinGroupImpl getTimeBinGroup(TimeSelection sel, ManagerAnalyzerContext context,
                                            boolean checkPersistent, TimeBinFilter filter,
                                            boolean cacheLoaded, boolean closedOnly) {
        TimeBinGroupImpl group;
        synchronized (this) {
            group = groups.get(sel);
            if (group == null) {
                SoftReference<TimeBinGroupImpl> ref = softGroups.get(sel);
                group = ref != null ? ref.get() : null;
            }
        }
        if (group != null && filter != null) {
            group = (TimeBinGroupImpl) filterTimeBinGroup(group, filter);
        }
        if (group == null && checkPersistent && getStored(context).contains(sel)) {
            group = new TimeBinGroupImpl(sel);
            try {
                context.analyzerLoad(group, filter);
                group.close();
                group.setSource(1);
                if (cacheLoaded && filter == null) {
                    putTimeBinGroupSoft(group);
                }
            } catch (Exception e) {
                logger.logp(Level.WARNING, CLASS, "getTimeBinGroup",
                            "Could not load " + sel + " of " + context.getName(), e);
                group = null;
            }
        }
        if (group != null && closedOnly && !group.isClosed()) {
            return null;
        }
        return group;
    }

    /**
     * The newest selection before after: in memory, or also stored when includeStored.
     */
    public synchronized TimeSelection getNewestTimeSelectionBefore(ManagerAnalyzerContext context,
                                                                   TimeSelection after,
                                                                   boolean includeStored) {
        TimeSelection newest = groups.lowerKey(after);
        if (includeStored) {
            TimeSelection s = getStored(context).lower(after);
            if (s != null && (newest == null || s.compareTo(newest) > 0)) {
                newest = s;
            }
        }
        return newest;
    }

    protected synchronized TreeSet<TimeSelection> getStored(ManagerAnalyzerContext context) {
        if (stored == null) {
            TreeSet<TimeSelection> read = new TreeSet<TimeSelection>();
            try {
                TimeMultiSelection tms = context.analyzerGetStoredInfo(timeResolution);
                if (tms != null) {
                    for (Iterator i = tms.timeSelectionIterator(); i.hasNext();) {
                        read.add((TimeSelection) i.next());
                    }
                }
                stored = read;
            } catch (Exception e) {
                logger.logp(Level.WARNING, CLASS, "getStored",
                            "Could not read stored selections of " + context.getName(), e);
                return new TreeSet<TimeSelection>();
            }
        }
        return stored;
    }

    /** A new selection set of the stored selections. */
    public synchronized TimeMultiSelection getPersistentStorageMap(ManagerAnalyzerContext context) {
        TimeMultiSelection tms = new TimeMultiSelection();
        for (Iterator<TimeSelection> i = getStored(context).iterator(); i.hasNext();) {
            tms.union(i.next());
        }
        return tms;
    }

    /** Before the stored selections are first read, the storage itself has the change. */
    public synchronized void addToPersistentStorageMap(TimeSelection sel) {
        if (stored != null) {
            stored.add(sel);
        }
    }

    public synchronized void removeFromPersistentStorageMap(TimeSelection sel) {
        if (stored != null) {
            stored.remove(sel);
        }
    }

    /** Removes the oldest stored groups until at most keepBins remain. */
    public void keepOnlyPersistent(ManagerAnalyzerContext context, int keepBins) throws Exception {
        TimeSelection[] all;
        synchronized (this) {
            all = getStored(context).toArray(new TimeSelection[0]);
        }
        for (int i = 0; i < all.length - keepBins; i++) {
            context.removePersistent(all[i]);
        }
    }

    /** A closed copy of group holding the bins that filter accepts, all for a null filter. */
    public static TimeBinGroup filterTimeBinGroup(TimeBinGroup group, TimeBinFilter filter) {
        if (group == null) {
            return null;
        }
        TimeBinGroupImpl copy = new TimeBinGroupImpl(group.getTimeSelection());
        KeyedTimeBin[] bins = group.getKeyTimeBins();
        for (int i = 0; i < bins.length; i++) {
            if (filter == null || filter.accept(bins[i].key, bins[i].bin)) {
                copy.putTimeBin(bins[i].key, bins[i].bin);
            }
        }
        if (group instanceof TimeBinGroupImpl) {
            copy.copyScratchpad(group);
            copy.setSource(((TimeBinGroupImpl) group).source);
        }
        if (group.isClosed()) {
            copy.close();
        }
        return copy;
    }

    public synchronized String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("TimeBinGroups " + timeResolution + "\n");
        for (Iterator<TimeBinGroupImpl> i = groups.values().iterator(); i.hasNext();) {
            buf.append("  " + i.next().toString(0) + "\n");
        }
        return buf.toString();
    }
}
