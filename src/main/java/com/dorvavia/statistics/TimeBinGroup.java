/*
 * Declares a keyed set of time bins for one selection, plus a scratchpad of named side values and
 * flags telling whether the group came from memory or persistent storage.
 */
package com.dorvavia.statistics;

import com.dorvavia.statistics.thinclient.ThinTimeBinGroup;

import java.io.Serializable;
import java.util.Set;

/**
 * The time bins of one analyzer for one time selection, keyed.
 */
public interface TimeBinGroup extends ThinTimeBinGroup, Serializable {

    public long getStartTime();

    public TimeBin getTimeBin(Object key);

    public void putTimeBin(Object key, TimeBin bin);

    public Set getKeySet();

    public KeyedTimeBin[] getKeyTimeBins();

    /**
     * Values are typed Serializable, like the group itself, so they can be stored with it.
     */
    public void putScratchpad(String scratchpadKey, Serializable value);

    public Object getScratchpad(String scratchpadKey);

    public void removeScratchpad(String scratchpadKey);

    public void clearScratchpad();

    public void copyScratchpad(TimeBinGroup source);

    public boolean isPersistentSource();

    public boolean isMemorySource();
}
