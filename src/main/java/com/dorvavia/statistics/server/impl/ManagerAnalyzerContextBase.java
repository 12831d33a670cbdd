/*
 * Keeps the per-analyzer state for the statistics manager: time bin groups per resolution, the
 * accumulation tree of resolutions, a lazily created storage directory, a state value and an
 * optional log message filter. Writes reach a bin through findTimeBin and findTimeBinGroup, which
 * create a new group, let the analyzer set it up from the previous one and then close every
 * earlier open group. Closing queues persistence, summary and memory cleanup tasks on the manager,
 * and the check methods below carry out summarizing and memory and persistent cleanup. Storage
 * calls go to the analyzer when it implements AnalyzerStorage, otherwise to a default storage. The
 * rest serves reads: lookups, filtered or key-selected copies, sorting across several groups and
 * result sets over covered selections.
 */
package com.dorvavia.statistics.server.impl;

import com.dorvavia.common.lang.StringUtil;
import com.dorvavia.statistics.AnalyzerConfiguration;
import com.dorvavia.statistics.KeyedTimeBin;
import com.dorvavia.statistics.Manager;
import com.dorvavia.statistics.Presenter;
import com.dorvavia.statistics.StatisticsResultSet;
import com.dorvavia.statistics.TimeBin;
import com.dorvavia.statistics.TimeBinFilter;
import com.dorvavia.statistics.TimeBinGroup;
import com.dorvavia.statistics.analyzer.Analyzer;
import com.dorvavia.statistics.analyzer.AnalyzerStorage;
import com.dorvavia.statistics.message.LogMsgFilter;
import com.dorvavia.statistics.message.logging.LogMsg;
import com.dorvavia.statistics.presentation.impl.PresenterSupport;
import com.dorvavia.statistics.thinclient.ThinTimeBinGroup;
import com.dorvavia.statistics.time.TimeMultiSelection;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;
import com.dorvavia.statistics.time.TimeSelectionIterator;
import com.dorvavia.util.ReflectionUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Context bound to one analyzer name; most lookups go from a TimeSelection to its resolution's
 * TimeBinGroups and then to the group for that selection.
 */
class ManagerAnalyzerContextBase extends ManagerAnalyzerContext {
    /**
     * Used as the source class in the logp, entering and exiting calls below.
     */
    protected final static String CLASS = ManagerAnalyzerContextBase.class.getName();

    protected static Logger logger =
            Logger.getLogger(CLASS);

    /**
     * Supplies the storage root, calendar, latest-selection lookup, summarize calls, internal
     * logging and the task queue used when closing groups.
     */
    protected ManagerInternal manager;

    /**
     * Null until getStorageDirectory first runs, and stays null while the manager has no storage
     * directory.
     */
    protected File storageDirectory;

    protected AnalyzerConfiguration config;
    protected Analyzer analyzer;

    protected String name;

    /**
     * Read and written only through the synchronized accessors; its values are not interpreted in
     * this class.
     */
    protected int state;

    /**
     * Root of the accumulation tree; addTimeAccumInfo attaches nodes to it and findTimeAccum looks
     * up the node for a resolution to get keep times and bin counts.
     */
    protected TimeAccum timeAccum;

    /**
     * One TimeBinGroups per resolution, added lazily by the synchronized findTimeBinGroups.
     */
    protected HashMap<TimeResolution,TimeBinGroups> allTimeBinGroups;

    /** The storage service used if the analyzer does not implement
     *  AnalyzerStorage.
     */
    DefaultAnalyzerStorage defaultAnalyzerStorage;

    /**
     * The filter to filter incoming log messages
     */
    protected LogMsgFilter logMsgFilter;


    /**
     * Requires a configuration because it is read right away; this constructor leaves analyzer
     * null, so methods that reach the analyzer (findTimeBin, findTimeBinGroup setup, summarize,
     * getMessageTypes) need the analyzer constructor.
     */
    public ManagerAnalyzerContextBase(ManagerInternal manager,
                                      String analyzerName,
                                      AnalyzerConfiguration config) {
        if (config == null) {
            throw new IllegalArgumentException("An analyzer configuration is required to create a manager analyzer context");
        }
        
        this.manager = manager;
        this.name = analyzerName;
        this.allTimeBinGroups = new HashMap<TimeResolution,TimeBinGroups>();
        this.timeAccum = new TimeAccum();
        this.defaultAnalyzerStorage = new DefaultAnalyzerStorage();
        this.config = config;
        
        // When "filter.classname" is set, the filter is created by reflection through a
        // constructor taking the AnalyzerConfiguration; otherwise logMsgFilter stays null and
        // accept lets every message through.
        String filterClass = config.getProperty("filter.classname");
        if (filterClass != null) {
            LogMsgFilter filter = (LogMsgFilter) ReflectionUtil.createInstance(filterClass, LogMsgFilter.class, new Class[]{AnalyzerConfiguration.class}, new Object[]{config});
            this.logMsgFilter = filter;
        }
    }
          
    
    /**
     * Takes name and configuration from the analyzer, so an analyzer without configuration
     * triggers the IllegalArgumentException above.
     */
    public ManagerAnalyzerContextBase (ManagerInternal manager,
                                       Analyzer analyzer) {
        this(manager, analyzer.getName(), analyzer.getConfiguration());
        this.analyzer = analyzer;
    }

    /**
     * Returns the full group, consulting persistent storage and not limited to closed groups.
     */
    public ThinTimeBinGroup getThinTimeBinGroup(TimeSelection selection) {
        return getTimeBinGroup(selection);
    }

    public ThinTimeBinGroup getLatestThinTimeBinGroup (TimeResolution res) {
        return getLatestThinTimeBinGroup(res, true);
    }

    /**
     * The manager picks the latest non-empty selection for this analyzer and resolution;
     * closedOnly only affects that choice, and null is returned when there is none.
     */
    public ThinTimeBinGroup getLatestThinTimeBinGroup(TimeResolution res,
                                                           boolean closedOnly) {
        ThinTimeBinGroup tbg = null;
        
        TimeSelection latest = manager.getLatestNonEmptyTimeSelection(name, res, closedOnly);
        
        if (latest != null) {
            tbg = getThinTimeBinGroup(latest);
        }
        
        return tbg;
    }

    public TimeMultiSelection getAvailableTimeBinGroups(TimeResolution timeResolution)
    {
        return manager.getAvailableTimeBinGroups(getName(), timeResolution);
    }

    public String getName()
    {
        return name;
    }

    public Analyzer getAnalyzer()
    {
        return analyzer;
    }

    public Manager getManager()
    {
        return manager;
    }

    /**
     * Builds the directory as a child named after the analyzer inside the manager's directory and
     * creates it on first use; the result of mkdirs is not checked.
     */
    public File getStorageDirectory()
    {
        if (storageDirectory == null) {
            File managerDir = manager.getStorageDirectory();
            if (managerDir != null) {
                storageDirectory = new File(managerDir, name);
                storageDirectory.mkdirs();
            }
        }

        return storageDirectory;
    }

    /**
     * Returns the bin stored under key, or creates it through the analyzer with the group's
     * selection and analyzerData and stores it under the group's lock.
     */
    public TimeBin findTimeBin(TimeBinGroup timeBinGroup,
                               Object key,
                               Object analyzerData) {
        if (timeBinGroup.isClosed()) {
        }
        TimeBin timeBin = timeBinGroup.getTimeBin(key);
        if (timeBin == null) {
            // String keys are interned so equal keys share one canonical instance across bins.
            if (key instanceof String) {
                key = ((String) key).intern();
            }
            manager.internalLog(getName(), "createTimeBin", timeBinGroup.getTimeSelection());
            timeBin = getAnalyzer().createTimeBin(timeBinGroup.getTimeSelection(),
                                                  analyzerData,
                                                  key);
            // Store the new time bin in its time bin group.
            synchronized (timeBinGroup) {
                ((TimeBinGroupImpl) timeBinGroup).putTimeBin
                    (key, timeBin);
            }
        }
        return timeBin;
    }

    /**
     * createAndOpen true means a missing or closed group is replaced by a new open one before the
     * bin lookup.
     */
    public TimeBin findTimeBin(TimeSelection timeSelection,
                               Object key,
                               Object analyzerData) {
        TimeBinGroup timeBinGroup =
            findTimeBinGroup(timeSelection, true);
        return findTimeBin(timeBinGroup, key, analyzerData);
    }

    /**
     * Same lookup as getTimeBinGroup, but restricted to closed groups; both consult persistent
     * storage.
     */
    public TimeBinGroup getClosedTimeBinGroup(TimeSelection timeSelection){
        return getTimeBinGroup(timeSelection, true, true);
    }

    public TimeBinGroup getTimeBinGroup(TimeSelection timeSelection) {
        return getTimeBinGroup(timeSelection, true, false);
    }

    /**
     * Returns null when no group exists for the selection; otherwise the copy is produced by
     * TimeBinGroups.filterTimeBinGroup.
     */
    public TimeBinGroup getFilteredTimeBinGroupCopy(TimeSelection timeSelection,
                                                    TimeBinFilter filter,
                                                    boolean closedOnly) {
        TimeBinGroup timeBinGroup
            = getTimeBinGroup(timeSelection, true, closedOnly);

        if (timeBinGroup == null) {
            return null;
        }

        return getFilteredTimeBinGroupCopy(timeBinGroup, filter);
    }

    public TimeBinGroup getFilteredTimeBinGroupCopy(TimeBinGroup
                                                    timeBinGroup,
                                                    TimeBinFilter filter) {

        return TimeBinGroups.filterTimeBinGroup(timeBinGroup, filter);
    }

    /**
     * Builds a new group with the original's selection holding only the listed keys; each key is
     * put with whatever getTimeBin returns for it, so a key absent from the original still gets an
     * entry.
     */
    public TimeBinGroup getKeySelectedTimeBinGroupCopy(TimeSelection timeSelection,
                                                       Iterator keys,
                                                       boolean closedOnly) {
        TimeBinGroups timeBinGroups
            = findTimeBinGroups(timeSelection.getTimeResolution());

        if (timeBinGroups == null) {
            return null;
        }

        TimeBinGroupImpl org
            = timeBinGroups.getTimeBinGroup(timeSelection, this, true, null,
                                            false, closedOnly);

        if (org == null) {
            return null;
        }

        TimeBinGroupImpl newGrp
            = new TimeBinGroupImpl(org.getTimeSelection());

        while (keys.hasNext()) {
            Object key = keys.next();
            TimeBin bin = org.getTimeBin(key);
            newGrp.putTimeBin(key, bin);
        }

        return newGrp;
    }

    /**
     * Plain map read: returns null for a resolution never used, unlike findTimeBinGroups which
     * creates the entry.
     */
    public TimeBinGroups getTimeBinGroups(TimeResolution res) {
        TimeBinGroups groups = allTimeBinGroups.get(res);

        return groups;
    }

    /**
     * findTimeBinGroups creates the collection if needed, so the storage map is asked of a
     * non-null collection.
     */
    TimeMultiSelection getPersistentStorageMap(TimeResolution res) {
        TimeBinGroups tbgs = findTimeBinGroups(res);

        return tbgs.getPersistentStorageMap(this);
    }

    /**
     * Looks up the resolution's collection and asks it for the group; checkPersistent lets the
     * collection load from storage and closedOnly limits the result to closed groups.
     */
    protected TimeBinGroupImpl getTimeBinGroup(TimeSelection timeSelection,
                                               boolean checkPersistent,
                                               boolean closedOnly) {
        TimeBinGroupImpl result = null;
        TimeBinGroups timeBinGroups
            = findTimeBinGroups(timeSelection.getTimeResolution());

        if (timeBinGroups == null) {
            return null;
        }

        result =
                timeBinGroups.getTimeBinGroup(timeSelection,
                                              this,
                                              checkPersistent,
                                              closedOnly);    
       
        if (result != null) {
            return result;
        }

        return result;
    }

    /**
     * Creates an accumulation node; with no source resolution it hangs directly under the root,
     * otherwise under the node for sourceResolution, which sets where its data is summarized from.
     */
    public void addTimeAccumInfo(TimeResolution resolution,
                                 TimeResolution sourceResolution,
                                 long keepTimeInMemory,
                                 long keepTimePersistent,
                                 int keepBins,
                                 boolean keepAccum) {
        TimeAccum ta = new TimeAccum(resolution, keepTimeInMemory,
                                     keepTimePersistent, keepBins, keepAccum);

        if (sourceResolution == null) {
            timeAccum.addHigherTimeAccum(ta);
        } else {
            timeAccum.addHigherTimeAccumToSource(ta, sourceResolution);
        }
    }

    public TimeAccum getTimeAccum()
    {
        return timeAccum;
    }

    public List getResolutionList() {
        return timeAccum.getResolutionList();
    }

    /**
     * A null resolution means the whole list of the tree; otherwise only resolutions below the
     * given one in the tree.
     */
    public List getResolutionsSourcedFrom(TimeResolution resolution) {
        if (resolution == null) {
            return getResolutionList();
        }
        return timeAccum.getResolutionList(resolution);
    }

    /**
     * Same rule as getResolutionsSourcedFrom: null yields the whole list.
     */
    public List getResolutionList(TimeResolution timeResolution)
    {
        if (timeResolution == null) {
            return getResolutionList();
        }
        return timeAccum.getResolutionList(timeResolution);
    }

    /**
     * Synchronized so two threads asking for a new resolution end up sharing one TimeBinGroups
     * instead of each storing their own.
     */
    public synchronized TimeBinGroups findTimeBinGroups
        (TimeResolution res) {
        TimeBinGroups tbg = getTimeBinGroups(res);
        
        if (tbg == null) {
            tbg = new TimeBinGroups(res, manager);
            allTimeBinGroups.put(res, tbg);
        }

        return tbg;
    }


    public synchronized int getState() {
        return state;
    }

    public synchronized void setState(int state) {
        this.state = state;
    }

    /**
     * Creates an empty group and registers it in its resolution's collection, creating that
     * collection if needed.
     */
    TimeBinGroupImpl createAndStoreTimeBinGroupImpl
            (TimeSelection timeSelection) {
        TimeBinGroupImpl tbg = new TimeBinGroupImpl(timeSelection);
        TimeBinGroups timeBinGroups
                = findTimeBinGroups(timeSelection.getTimeResolution());

        timeBinGroups.putTimeBinGroup(tbg);
      
        return tbg;
    }

    /**
     * With createAndOpen true the lookup skips persistent storage, so a group only on disk is not
     * reloaded. An open group is returned as is; a closed one is reported and then replaced. In
     * either mode a missing or closed group leads to a new group, so the flag only decides whether
     * storage is consulted first.
     */
    public TimeBinGroupImpl findTimeBinGroup(TimeSelection timeSelection,
                                             boolean createAndOpen) {
        TimeBinGroupImpl newTimeBinGroup = getTimeBinGroup(timeSelection, !createAndOpen, false);
        if (newTimeBinGroup != null) {
            if (!newTimeBinGroup.isClosed()) {
                return newTimeBinGroup;
            } else {
                logger.logp(Level.WARNING, CLASS, "findTimeBinGroup",
                        "ERROR: attempt to write messages into" +
                                " closed TimeBinGroup, " +
                                "discarding existing " + getName() +
                                " " + timeSelection);
                manager.internalLog(getName(), "ERR_write-to-closed", newTimeBinGroup.getTimeSelection());
                // Thrown and caught at once only to print a stack trace showing which caller wrote
                // into a closed group.
                try {
                    throw new IllegalStateException();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // The previous selection is the latest non-empty group of this resolution, open ones
        // included; without any, the selection directly before the new one is used.
        ThinTimeBinGroup oldGroup = getLatestThinTimeBinGroup(timeSelection.getTimeResolution(), false);
        TimeSelection prevSelection;

        if (oldGroup != null) {
            prevSelection = oldGroup.getTimeSelection();
        } else {
            prevSelection = timeSelection.previous();
        }

        // The new group must be stored before setup, because setupNewTimeBinGroup looks both
        // groups up and skips the analyzer call when the new one is missing.
        newTimeBinGroup = createAndStoreTimeBinGroupImpl(timeSelection);

        setupNewTimeBinGroup(prevSelection, timeSelection);

        logger.logp(Level.FINEST, CLASS, "findTimeBinGroup", "Created new time bin group, closing old", new Object[] {
                timeSelection});
        // Closing runs last so only groups strictly before the new selection are closed.
        closeTimeBinGroupBefore(timeSelection);

        return newTimeBinGroup;
    }

    /**
     * Close all open groups that lie before current.
     */
    void closeTimeBinGroupBefore(TimeSelection current) {
        logger.entering(CLASS, "closeTimeBinGroupBefore", new Object[]{this,
                current});
        try {
            TimeBinGroups tbgs
                    = getTimeBinGroups(current.getTimeResolution());
            SortedMap smap = tbgs.getTimeSelections();
            int toClose = 0;
    
    
            for (Iterator i = smap.keySet().iterator(); i.hasNext();) {
                TimeSelection sel = (TimeSelection) i.next();
    
                if (sel.compareTo(current) >= 0) {
                    return;
                }
                logger.logp(Level.FINEST, CLASS, "closeTimeBinGroupBefore", "Checking", new Object[]{sel});
    
                TimeBinGroupImpl tbg
                        = tbgs.getTimeBinGroup(sel, this, false, false);
    
                if (!tbg.isClosed()) {
                    if (++toClose > 1) {
                        logger.logp(Level.WARNING, CLASS, "closeTimeBinGroupBefore", "BUG: More than one group to close");
                    }
                    closeTimeBinGroup(sel, tbg, current, false, true);
                }
            }
        } finally {
            logger.exiting(CLASS, "closeTimeBinGroupBefore");
        }
    }

    /**
     * Only an open group is closed: it is then stored now (errors printed) or by a queued
     * TaskPersistentStore. A full-interval selection, marked by a negative up-to time, also gets a
     * TaskSummarize. The memory cleanup task is queued whenever requested, even if nothing was
     * closed. All tasks share one timestamp.
     */
    protected void closeTimeBinGroup(TimeSelection toBeClosed,
                                     TimeBinGroupImpl old,
                                     TimeSelection opened,
                                     boolean storeNow,
                                     boolean addMemoryCleaupTask) {
        logger.entering(CLASS, "closeTimeBinGroup", new Object[]{this,
                toBeClosed, old != null ? old.toString(0) : null, opened,
                        storeNow ? "store now" : "store later",
                        addMemoryCleaupTask ? "add cleanup task" : "no cleanup task"});

        try {
            long now = System.currentTimeMillis();
    
            // Without a given group the lookup stays in memory, so a group that exists only on
            // disk is not loaded just to be closed.
            if (old == null) {
                old = getTimeBinGroup(toBeClosed, false, false);
            }
    
            if (old != null && !old.isClosed()) {
                manager.internalLog(getName(), "close", toBeClosed);
                old.close();
                
                if (storeNow) {
                    try {
                        checkSaveTimeBinGroup(toBeClosed);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    manager.addTask(new TaskPersistentStore(now,
                            this, toBeClosed));
                }
                
	
                if (toBeClosed.getUpToTime() < 0) {
                    manager.addTask(new TaskSummarize(now, this, toBeClosed,
                            opened));
                }
            }
    
            if (addMemoryCleaupTask) {
                manager.addTask(new TaskMemoryCleanup(now, this,
                        opened));
            }
            } finally {
                logger.exiting(CLASS, "closeTimeBinGroup");
            }
        }

    /**
     * For every selection now ready in the accum tree, the data is summarized and that selection
     * is closed. Summaries cascade up the resolutions as far as opened completes them.
     */
    void checkForSummary(TimeSelection closed, TimeSelection opened) {
        if (logger.isLoggable(Level.FINEST)){
            logger.entering (CLASS, "checkForSummary", new Object[] {this,
                                                                     closed});
        }
        
        try {
            closed.next();

            List readyToSummarizeSelections =
                    timeAccum.getReadyToSummarizeInTree(closed,
                                                        opened);
            
            if (readyToSummarizeSelections != null) {
    	    logger.logp
                (Level.FINEST, CLASS, "checkForSummary",
                 "Need to summarize",
                 new Object[]{closed, readyToSummarizeSelections});
                    
                Iterator i = readyToSummarizeSelections.iterator();
                
                while (i.hasNext()) {
                    TimeSelection toSelection = (TimeSelection) i.next();
                    
                    if (toSelection.getUpToTime() < 0) {
                        TimeBinGroup toTbg =
                                getTimeBinGroup(toSelection,
                                                false,
                                                false);
    
                        if (toTbg != null) {
                            continue;
                        }
                        manager.internalLog(getName(), "summarize", toSelection);
                        manager.summarize(analyzer, closed.
                                                    getTimeResolution(),
                                            toSelection);
                        // The summary task that closing toSelection queues knows only
                        // toSelection.next() as opened.
                        checkForSummary(toSelection, opened);
    
                        
                        logger.logp(Level.FINEST, CLASS, "checkForSummary",
                                    "Summarizing whole interval and closing",
                                    new Object[]{toSelection});
                        
                        closeTimeBinGroup(toSelection, null,
                                          toSelection.next(), false, true);
                    } else {
                        manager.internalLog(getName(), "accum-summarize", toSelection);
                        manager.summarize(analyzer, closed,
                                            toSelection);
                            
                        logger.logp(Level.FINEST, CLASS, "checkForSummary",
                                    "Summarizing partial interval",
                                    new Object[]{toSelection});
                        closeTimeBinGroup(toSelection, null,
                                            toSelection.next(), false, true);
                    }
                }
            }
        } finally {
            if (logger.isLoggable(Level.FINEST)){
                logger.exiting(CLASS, "checkForSummary");
            }
        }
    }

    /**
     * Removes in-memory TimeBinGroups that are older than the memory
     * keep time of the resolution of current.
     */
    void checkForMemoryCleanup(TimeSelection current) {
        logger.entering(CLASS, "checkForMemoryCleanup", new Object[]{this,
                current});

        try {
            TimeAccum accum = timeAccum.findTimeAccum(current.getTimeResolution());
            long keepTime;
	
            if (accum == null) {
                keepTime = 0;
            } else {
                keepTime = accum.getKeepTimeMemory();
            }
	
            TimeBinGroups tbgs =
                    getTimeBinGroups(current.getTimeResolution());
	
            if (keepTime < 0) {
                return;
            }
	
            long oldestToKeep = current.getStartTime() - keepTime;
	
            // Aligns the cutoff to the start of the interval containing it, so a group is kept or
            // removed as a whole.
            oldestToKeep =
                    current.getTimeResolution().getStartTime(oldestToKeep);
	
            removeOlderThan(tbgs, oldestToKeep);
        } finally {
            logger.exiting(CLASS, "checkForMemoryCleanup");
        }
    }

    /**
     * Removes TimeBinGroups starting before oldestToKeep from memory,
     * closing unclosed ones first. Returns the number removed.
     */
    protected synchronized int removeOlderThan(TimeBinGroups tbgs,
                                               long oldestToKeep) {
        logger.entering(CLASS, "removeOlderThan", new Object[]{this, tbgs,
                new Date(oldestToKeep)});

        try {
            SortedMap smap = tbgs.getTimeSelections();
            int n = 0;
    
            for (Iterator i = smap.keySet().iterator(); i.hasNext();) {
                TimeSelection sel = (TimeSelection) i.next();
                TimeBinGroupImpl tbg =
                        tbgs.getTimeBinGroup(sel, this, false, false);
    
                if (tbg.getTimeSelection().getStartTime() >= oldestToKeep) {
                    return n;
                }
    
                if (!tbg.isClosed()) {
                    logger.logp(Level.FINEST, CLASS, "removeOlderThan", "Removing unclosed bin. closing", new Object[]{tbg});
                    closeTimeBinGroup(tbg.getTimeSelection(),  tbg, tbg.getTimeSelection().next(), true, true);
                }
    
                manager.internalLog(getName(), "memoryCleanup", tbg.getTimeSelection());
                tbgs.removeTimeBinGroup(tbg.getTimeSelection());
                
                n++;
            }
            
            return n;
        } finally {
            logger.exiting(CLASS, "removeOlderThan");
        }
    }

    protected void removeFromStorageMap(TimeSelection sel) {
        TimeBinGroups tbgs = findTimeBinGroups(sel.getTimeResolution());

        tbgs.removeFromPersistentStorageMap(sel);
    }

    protected void addToStorageMap(TimeSelection sel) {
        TimeBinGroups tbgs =
                findTimeBinGroups(sel.getTimeResolution());
        
        tbgs.addToPersistentStorageMap(sel);
    }

    /**
     * Trims stored groups to keepBins only when a positive bin count is configured.
     */
    protected void keepOnlyPersistent(TimeAccum accum) throws Exception {
        TimeBinGroups timeBinGroups
                = findTimeBinGroups(accum.getTimeResolution());

        if (timeBinGroups != null) {
            if (accum.getKeepBins() > 0) {
                timeBinGroups.keepOnlyPersistent(this, accum.getKeepBins());
            }
        }
    }

    /**
     * Does nothing for a resolution outside the tree. Bin-count trimming runs first; age trimming
     * follows unless the persistent keep time is negative, using a cutoff aligned like in
     * checkForMemoryCleanup. With a storage map each selection starting before the cutoff is
     * removed from storage and map; without one a single selection at the cutoff is handed to the
     * storage's remove.
     */
    void checkForPersistentCleanup(TimeSelection current)
            throws Exception {
        logger.entering(CLASS, "checkForPersistentCleanup",
                new Object[] {this, getName(), current});

        try {
            TimeAccum accum = timeAccum.findTimeAccum(current.getTimeResolution());
            if (accum == null) {
                return;
            }

            // first remove files over filecount:
            keepOnlyPersistent(accum);

            long keepTime = accum.getKeepTimePersistent();
    
            if (keepTime < 0) {
                return;
            }
    
            long oldestToKeep = current.getStartTime() - keepTime;
    
            oldestToKeep =
                    current.getTimeResolution().getStartTime(oldestToKeep);
    
            TimeMultiSelection tms =
                    getPersistentStorageMap(current.getTimeResolution());
    
            if (tms != null) {
                TimeSelectionIterator i = tms.timeSelectionIterator();
    
                while (i.hasNext()) {
                    TimeSelection sel = i.nextTimeSelection();
    
                    if (sel.getStartTime() < oldestToKeep) {
                        manager.internalLog(getName(), "persistentCleanup", sel);
                        logger.logp(Level.FINER, CLASS, "checkForPersistentCleanup", "Removing old time selection", new Object[]{sel, new Date(oldestToKeep), this});
                        removePersistent(sel);
                    }
                }
            } else {
            TimeSelection removeSelection =
                current.getTimeResolution().createSelection(oldestToKeep);
    
            analyzerRemove(removeSelection);
        }
            } finally {
                logger.exiting(CLASS, "checkForPersistentCleanup");
            }
    }

    /**
     * Storage is removed before the map entry, so if remove throws the selection stays listed in
     * the map.
     */
    void removePersistent(TimeSelection sel)
        throws Exception
    {
        analyzerRemove(sel);
        removeFromStorageMap(sel);
    }

    /**
     * This and the next three methods send storage work to the analyzer when it implements
     * AnalyzerStorage, otherwise to the default storage.
     */
    protected void analyzerRemove(TimeSelection sel) throws Exception
    {
        if (analyzer instanceof AnalyzerStorage) {
            ((AnalyzerStorage) analyzer).remove(sel, this);
        } else {
            defaultAnalyzerStorage.remove(sel, this);
        }
    }

    protected void analyzerSave(TimeBinGroup group) throws Exception
    {
        if (analyzer instanceof AnalyzerStorage) {
            ((AnalyzerStorage) analyzer).save(group, this);
        } else {
            defaultAnalyzerStorage.save(group, this);
        }
    }

    void analyzerLoad(TimeBinGroup group, TimeBinFilter filter)
            throws Exception
    {
        if (analyzer instanceof AnalyzerStorage) {
            ((AnalyzerStorage) analyzer).load(group, this, filter);
        } else {
            defaultAnalyzerStorage.load(group, this, filter);
        }
    }

    TimeMultiSelection analyzerGetStoredInfo(TimeResolution res)
            throws Exception {
        if (analyzer instanceof AnalyzerStorage) {
            return ((AnalyzerStorage) analyzer).getStoredInfo(res, this);
        } else {
            return defaultAnalyzerStorage.getStoredInfo(res, this);
        }
    }
    
    /**
     * Saves only a group held in memory; nothing happens when the selection has no group there.
     */
    public void saveTimeBinGroup(TimeSelection sel) throws Exception {
        TimeBinGroupImpl group = getTimeBinGroup(sel, false, false);

        if (group != null) {
            saveTimeBinGroup(group);
        }
    }

    /**
     * The map entry is added only after the save returns, so a failed save leaves the map
     * unchanged.
     */
    public void saveTimeBinGroup(TimeBinGroup group) throws Exception {
        manager.internalLog(getName(), "save", group.getTimeSelection());
        analyzerSave(group);
        addToStorageMap(group.getTimeSelection());
    }

    /**
     * Resolutions outside the tree are not saved. A group is also not saved when the persistent
     * keep time is 0 and no positive bin count is set, since nothing would be kept on disk. After
     * saving, a persistent cleanup task is queued.
     */
    void checkSaveTimeBinGroup(TimeSelection sel) throws Exception {
        logger.entering(CLASS, "checkSaveTimeBinGroup", new Object[]{this, sel});
        try {
            TimeAccum accum = timeAccum.findTimeAccum(sel.getTimeResolution());
            if (accum != null) {
                long keepTime = accum.getKeepTimePersistent();
                int keepBins = accum.getKeepBins();
            
                if ((keepTime == 0) && (keepBins <= 0)) {
                    return;
                }
                
                saveTimeBinGroup(sel);
        
                if (accum.getKeepAccum()) {
                }
        
                Task task = new TaskPersistentCleanup(System.currentTimeMillis(), this, sel);
                manager.addTask(task);
    	}
        }finally {
            logger.exiting(CLASS, "checkSaveTimeBinGroup");
        }
    }
    
    /**
     * Both lookups may load from storage, so the previous group can come from disk; it may still
     * be null and is passed on as such, while a missing new group skips setup.
     */
    void setupNewTimeBinGroup (TimeSelection from, TimeSelection to) {
        TimeBinGroupImpl current = getTimeBinGroup(from, true, false);
        TimeBinGroupImpl next = getTimeBinGroup(to, true, false);

        if (next != null) {
            setupNewTimeBinGroup (current, next);
        }
    }

    /**
     * Analyzer errors are printed and swallowed so creating the new group carries on.
     */
    void setupNewTimeBinGroup (TimeBinGroupImpl current,
                               TimeBinGroupImpl next) {
        try {
            manager.internalLog(getName(), "setupNewTimeBinGroup", next.getTimeSelection());
            analyzer.setupNewTimeBinGroup(current, next, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String toString(TimeResolution res) {
        return toString(res, true); 
    }

    /**
     * Collection text for one resolution, empty when none exists, optionally led by ownToString.
     */
    public String toString(TimeResolution res, boolean addOwn) {
        String s = "";
        TimeBinGroups tbgs = getTimeBinGroups(res);
        
        if (tbgs != null) {
            s = tbgs.toString();
        }
        
        if (addOwn) {
            return ownToString() + s;
        } else {
            return s;
        }
    }

    public String ownToString() {
        StringBuffer buf = new StringBuffer();

        buf.append("AnalyzerContext for '" + name + "'");
        buf.append("\n");
        buf.append("TimeAccum " + timeAccum.toString());
        return buf.toString();
    }

    /**
     * Appends each resolution's collection text without repeating the context header.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        
        buf.append(ownToString());
        buf.append("\n");
        
        Iterator<TimeResolution> timeResolutionIter = allTimeBinGroups.keySet().iterator();
        while(timeResolutionIter.hasNext()){
            TimeResolution res = timeResolutionIter.next();
            buf.append(toString(res, false)); 
        }
        
        return buf.toString();
    }

    /**
     * @param from the starting time from which to summarize.
     */
    public TimeBinGroup summarize (long from, long to) {
        TimeBinGroup group = new TimeBinGroupImpl(new TimeSelection
                (new TimeResolution
                        (100, manager.getCalendar()), to));
        Vector<TimeAccum> accums = new Vector<TimeAccum>();
        TimeAccum accum = timeAccum;
        
        while (accum != null) {
            TimeAccum candidate = null;
            Iterator higher = accum.getHigherTimeAccums().iterator();
            
            while(higher.hasNext()){
                TimeAccum t = (TimeAccum) higher.next();
                
                if(candidate == null){
                    candidate = t; 
                }else{ 
                    if((!candidate.getKeepAccum() && t.getKeepAccum())){
                        candidate = t; 
                    } else if (candidate.getTimeResolution().getResolution() == 10  &&
                               candidate.getTimeResolution().getResolution() == 12) {
                        candidate = t;
                    }
                    
                    if (t.getHigherTimeAccums().size() > candidate.getHigherTimeAccums().size()){
                        // t has more higher accums than candidate:
                        //add current candidate to accumList
                        accums.addElement(candidate);
                        // use t as new candidate
                        candidate = t;
                    }
                }
            }
            
            if(candidate == null){
                break; 
            }
            
            accums.addElement(candidate);
            accum = candidate;	
        }

        Vector<TimeSelection> selections = new Vector<TimeSelection>();
        summarize(selections, accums, accums.size() - 1, from, to);
        
        try {
            analyzer.summarize(selections.iterator(), null, group, this);
            saveTimeBinGroup(group);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return group;
    }

    /**
     * Covers the range from the coarsest level (highest index) down. Whole intervals of this level
     * inside the range are added; the leading and trailing parts go one level finer. Example with
     * levels hour and day, from day1 22:00 to day3 05:00: hours 22 and 23 and day2 are added, and
     * the tail becomes either a partial day3 selection up to 05:00 (keepAccum) or five hour
     * selections.
     */
    protected void summarize (Vector<TimeSelection> selections,
                              Vector<TimeAccum> accums, int index,
                              long from, long to) {
        // Below the finest level nothing is added, so pieces not aligned to the finest resolution
        // are dropped.
        if (index < 0) {
            return;
        }

        TimeAccum ta = accums.elementAt(index);
        TimeResolution res = ta.getTimeResolution();
        TimeSelection a = new TimeSelection(res, res.getStartTime(from));
        TimeSelection b = new TimeSelection(res, res.getStartTime(to));
        
        // from lies inside an interval of this level: the part up to the next boundary, or up to
        // to when that comes first, goes finer, and when to was reached the whole range is
        // covered.
        if (a.getStartTime() < from) {
            a = a.next();
            long t = a.getStartTime();
            
	    if (t > to) {
	        t = to;
	    }
	    
	    summarize(selections, accums, index - 1, from, t);
	    
	    if (t == to) {
	        return;
	    }
        }
        
        while (a.getStartTime() < b.getStartTime()) {	    
            selections.addElement(a);
            a = a.next();
        }
        
        if (b.getStartTime() < to) {
            long t = b.getStartTime();
            
            if (t < from) {
                t = from;
            }
            
            // With keepAccum this level's partial selection covers from the interval start up to
            // to aligned to the next finer level, and only the rest from there to to goes finer.
            if (ta.getKeepAccum() && (index - 1) >= 0) {
                TimeAccum nextAccum = accums.elementAt
                        (index - 1);
                long covered =
                        nextAccum.getTimeResolution().getStartTime(to);
                TimeSelection acc =
                        new TimeSelection(res, t, covered);
                selections.addElement(acc);
                
                if (covered < to) {
                    summarize(selections, accums, index - 1,
                              covered, to);
                }
            } else {
                summarize(selections, accums, index - 1, t, to);
            }
            
            if (t == from) {
                return;
            }
        }
    }

    /**
     * Sort the keys of the time bins of one time bin group.
     *
     * @param group The time bin group.
     * @param keyedTimeBinComparator Comparator of a KeyedTimeBin.
     *                               Sorting criteria.
     * @return The sorted keys.
     */
    public Vector sortTimeBinGroup (TimeBinGroup group,
                                    Comparator keyedTimeBinComparator) {
        Vector keys = new Vector();
        sortTimeBinGroup(group, keyedTimeBinComparator, null, keys, 0);

        return keys;
    }

    /**
     * Pairs keys and bins by index and stops at the shorter of the two; extra entries are ignored.
     */
    public TimeBinGroup createTimeBinGroup (TimeSelection sel,
                                            Vector keys,
                                            TimeBin[] timeBins) {
        TimeBinGroupImpl tbg = new TimeBinGroupImpl(sel);

        for (int i = 0; i < keys.size() && i < timeBins.length; i++) {
            tbg.putTimeBin(keys.elementAt(i), timeBins[i]);
        }

        return tbg;
    }

    /**
     * Sort the keys of the time bins of one time bin group.
     *
     * @param group The time bin group.
     * @param keyedTimeBinComparator Comparator of a KeyedTimeBin.
     *                               Sorting criteria.
     * @param bins Return, preallocated.
     * @param keys Output of keys.
     * @param from The starting index.
     */
    public void sortTimeBinGroup (TimeBinGroup group,
                                  Comparator keyedTimeBinComparator,
                                  TimeBin[] bins, Vector keys, int from) {
        if (keys != null) {
            keys.setSize(0);
        }

        KeyedTimeBin[] sortArr = group.getKeyTimeBins();

        if (keyedTimeBinComparator != null) {
            Arrays.sort(sortArr, keyedTimeBinComparator);
        }

        for (int i = 0; (i+from) < sortArr.length
                     && (bins == null || i < bins.length); i++) {
            if (keys != null) {
                keys.add(sortArr[i + from].key);
            }

            if (bins != null) {
                bins[i] = sortArr[i + from].bin;
            }
        }
    }

    /**
     * Sort several time bin groups.
     *
     * @param selections The array of TimeSelections to sort.
     * @param orderByColumn The column to sort on.
     * @param keyedTimeBinComparator Comparator of a KeyedTimeBin.
     *                               Sorting criteria.
     * @param keys [out] the keys as output.
     * @param from The sort index to start.
     * @param cnt The number of rows of TimeBins to return.
     */
    public TimeBin[][] sortTimeBinGroups
        (TimeSelection[] selections,
         int orderByColumn,
         Comparator keyedTimeBinComparator,
         Vector keys,
         int from, int cnt) {
        TimeBin[][] bins = new TimeBin[selections.length][];
        keys.setSize(0);

       

        // A missing order selection or group yields null instead of an array.
        if (selections[orderByColumn] == null) {
            return null;
        }

        TimeBinGroup orderByGroup =
                getTimeBinGroup(selections[orderByColumn]);

        if (orderByGroup == null) {
            return null;
        }

        if (orderByGroup.getKeyCount() < cnt) {
            cnt = orderByGroup.getKeyCount();
        }

        for (int c = 0; c < selections.length; c++) {
            bins[c] = new TimeBin[cnt];
        }

        sortTimeBinGroup(orderByGroup, keyedTimeBinComparator,
                         bins[orderByColumn], keys, from);

        

        for (int c = 0; c < selections.length; c++) {
            if (c != orderByColumn && selections[c] != null) {
                TimeBinGroup group = getTimeBinGroup(selections[c]);

                if (group == null) {
                    continue;
                }

                for (int i = 0; i < cnt && i < keys.size(); i++) {
                    bins[c][i] = group.getTimeBin(keys.elementAt(i));
                }
            }
        }

        return bins;
    }

    /**
     * Sort several time bin groups.
     *
     * @param groups The array of TimeBinGroups to sort.
     * @param orderByColumn The column to sort on.
     * @param keyedTimeBinComparator Comparator of a KeyedTimeBin.
     *                               Sorting criteria.
     * @param keys [out] the keys as output.
     * @param from The sort index to start.
     * @param cnt The number of rows of TimeBins to return.
     */
    public TimeBin[][] sortTimeBinGroups
        (TimeBinGroup[] groups,
         int orderByColumn,
         Comparator keyedTimeBinComparator,
         Vector keys,
         int from, int cnt) {
        TimeBin[][] bins = new TimeBin[groups.length][];
        keys.setSize(0);

        if (groups[orderByColumn] == null) {
            return null;
        }

        if (groups[orderByColumn].getKeyCount() < cnt) {
            cnt = groups[orderByColumn].getKeyCount();
        }

        for (int c = 0; c < groups.length; c++) {
            bins[c] = new TimeBin[cnt];
        }

        sortTimeBinGroup(groups[orderByColumn], keyedTimeBinComparator,
                         bins[orderByColumn], keys, from);

        for (int c = 0; c < groups.length; c++) {
            if (c != orderByColumn) {
                TimeBinGroup group = groups[c];

                if (group == null) {
                    continue;
                }

                for (int i = 0; i < cnt && i < keys.size(); i++) {
                    bins[c][i] = group.getTimeBin(keys.elementAt(i));
                }
            }
        }

        return bins;
    }

    /**
     * One result per covered selection at resultResolution, with a null bin when the group or key
     * is missing; the lookups may load groups from storage.
     */
    public StatisticsResultSet getSelectedTimeBins(TimeSelection selection,
                                                   TimeResolution resultResolution,
                                                   Object key) {
        StatisticsResultSetImpl set =
            new StatisticsResultSetImpl(selection, resultResolution, key);
        
        Iterator iter =
                selection.getCoveredTimeSelectionIterator(resultResolution);

        while (iter.hasNext()) {
            TimeSelection cur = (TimeSelection) iter.next();
            TimeBinGroup group = getTimeBinGroup(cur);
            TimeBin bin = null;

            if (group != null) {
                bin = group.getTimeBin(key);
            }

            set.add(new StatisticsResultImpl(cur, bin));
        }

        return set;
    }

    /**
     * Like getSelectedTimeBins, but each result carries the whole group, null included.
     */
    public StatisticsResultSet getSelectedTimeBinGroups(TimeSelection
                                                        selection,
                                                        TimeResolution
                                                        resultResolution) {
        StatisticsResultSetImpl set
            = new StatisticsResultSetImpl(selection, resultResolution, null);
        Iterator iter =
                selection.getCoveredTimeSelectionIterator(resultResolution);

        while (iter.hasNext()) {
            TimeSelection cur = (TimeSelection) iter.next();
            TimeBinGroup group = getTimeBinGroup(cur);
            
            set.add(new StatisticsResultImpl(cur, group));
        }

        return set;
    }

    /**
     * Returns a list of all TimeSelections within specified selection,
     * which have corresponding TimeBinGroups.
     */
    public List getSelectionsWithGroups(TimeSelection selection,
                                        TimeResolution resolution) {
        List<TimeSelection> selections = new ArrayList<TimeSelection>();
        TimeBinGroups groups =
                findTimeBinGroups(resolution);
        TimeMultiSelection inPersistent =
                groups.getPersistentStorageMap(this);

        if (groups != null) {
            Iterator iter = selection.getCoveredTimeSelectionIterator(resolution);

            while (iter.hasNext()) {
                TimeSelection cur = (TimeSelection) iter.next();
                TimeBinGroup group =
                        getTimeBinGroup(cur, false, false);
                
                if (group != null || (inPersistent != null && inPersistent.contains(cur))) {
                    selections.add(cur);
                }
            }
        }

        return selections;
    }
    
    /**
     * Creates a presenter from the "presenterClass" property, or returns null when it is not set.
     */
    public Presenter getPresenter() {
        String presenterClass =
                config.getProperty("presenterClass");
        if (presenterClass != null) {
            return PresenterSupport.createPresenter(presenterClass, this);
        }
        
        return null;
    }
    
    /**
     * Returns the analyzer configuration
     */
    public AnalyzerConfiguration getConfiguration(){
        return config;
    }
    
    /**
     * Get the message types handled by the analyzer.
     *
     * @return Iterator over the trimmed message type strings.
     */
    public Iterator<String> getMessageTypes() {
        String messageTypes = getAnalyzer().getConfiguration().getProperty("messagetypes");
        
        String[] messageTypeArr = StringUtil.split(messageTypes, ',');
        
        for (int i = 0; i < messageTypeArr.length; i++){
        	messageTypeArr[i] = messageTypeArr[i].trim();
        }
        
        return Arrays.asList(messageTypeArr).iterator();
    }
    
    /**
     * Returns true if the msg is to be used by the analyzer, false if not
     * @param msg The log messages to check
     * @return true if the msg is to be used by the analyzer, false if not
     */
    protected boolean accept(LogMsg msg){
        if(logMsgFilter == null) return true;
        return logMsgFilter.accept(msg);
    }

}
