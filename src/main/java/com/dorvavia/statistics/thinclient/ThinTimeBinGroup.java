package com.dorvavia.statistics.thinclient;

import com.dorvavia.statistics.time.TimeSelection;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Enumeration;

/**
 * Interface for generic thin time bin groups that contains a list of time bins for a time slice.
 *
 */
@PublicApi
public interface ThinTimeBinGroup {

    /**
     * The time slice this group covers. The bins in it are keyed by the strings from
     * enumerateKeys.
     */
    public TimeSelection getTimeSelection();

    /**
     * Querying the time in milliseconds for the time of creation for this local group. This time is retrieved by the client, and not the server.
     *
     * @return this time bin groups creation time in milliseconds on the client.
     */
    public long getCreateTime();

    /**
     * Querying the time in milliseconds for the time of creation for this group on the server. This time is queried from the server
     * and is not the time of creation on the client.
     *
     * @return the time in milliseconds as reported by the server.
     */
    public long getServerCreateTime();

    /**
     * Returns an enumeration of all time keys in this group.
     * 
     * @return an enumeration of all time keys available in this time bin group.
     */
    public Enumeration enumerateKeys();

    /**
     * Returns the key count at the unix time of creation of this time bin group.
     *
     * @return the size of this groups internal table at the time of creation. The current size would only be reported
     *     if isClosed returns true.
     */
    public int getKeyCount();

    /**
     * Checks if the time slice for this group is a closed interval, that is it is one one side bound by real world
     * time and on the other bound prior to this.
     * 
     * @return if the group belong to an earlier period of time.
     */
    public boolean isClosed();

    /**
     * Looks up one bin by a key as returned from enumerateKeys.
     */
    public ThinTimeBin getThinTimeBin(String key);

    /**
     * Stores or replaces the bin under the given key, so the group's key set can change after
     * creation.
     */
    public void setThinTimeBin(String key, ThinTimeBin thinTimeBin);

}
