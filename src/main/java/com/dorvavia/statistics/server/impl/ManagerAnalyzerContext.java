/*
 * Declares the manager-side hooks of an analyzer context: its lifecycle state, which messages it
 * takes, lookup and creation of time bin groups per selection and resolution, and access to stored
 * groups. TimeBinGroups calls analyzerGetStoredInfo, analyzerLoad and removePersistent on it to
 * list, load and delete stored groups.
 */
package com.dorvavia.statistics.server.impl;

import com.dorvavia.statistics.TimeBinFilter;
import com.dorvavia.statistics.TimeBinGroup;
import com.dorvavia.statistics.message.logging.LogMsg;
import com.dorvavia.statistics.server.ServerAnalyzerContext;
import com.dorvavia.statistics.time.TimeMultiSelection;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;

/**
 * The manager's side of an analyzer context: state, time bin group bookkeeping and storage.
 */
abstract class ManagerAnalyzerContext implements ServerAnalyzerContext {

    /** 0 uninitialized, 1 active, 2 stopped. */
    public abstract int getState();

    public abstract void setState(int state);

    protected abstract boolean accept(LogMsg msg);

    protected abstract TimeBinGroupImpl getTimeBinGroup(TimeSelection timeSelection,
                                                        boolean checkPersistent, boolean closedOnly);

    public abstract TimeBinGroupImpl findTimeBinGroup(TimeSelection timeSelection, boolean createAndOpen);

    public abstract TimeBinGroups getTimeBinGroups(TimeResolution res);

    public abstract TimeBinGroups findTimeBinGroups(TimeResolution res);

    abstract TimeMultiSelection getPersistentStorageMap(TimeResolution res);

    abstract TimeBinGroupImpl createAndStoreTimeBinGroupImpl(TimeSelection timeSelection);

    abstract void closeTimeBinGroupBefore(TimeSelection current);

    abstract void setupNewTimeBinGroup(TimeSelection from, TimeSelection to);

    /**
     * TimeBinGroups passes in a new empty group for a stored selection and a filter that may be
     * null, then closes the group. An exception thrown here makes that lookup log a warning and
     * yield null.
     */
    abstract void analyzerLoad(TimeBinGroup group, TimeBinFilter filter) throws Exception;

    abstract TimeMultiSelection analyzerGetStoredInfo(TimeResolution res) throws Exception;

    abstract void removePersistent(TimeSelection sel) throws Exception;
}
