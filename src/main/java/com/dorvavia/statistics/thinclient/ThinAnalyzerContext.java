package com.dorvavia.statistics.thinclient;

import com.dorvavia.statistics.time.TimeMultiSelection;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 *
 * The main interface for the timed based context of an analyzer instance hosted by a remote server. Implementations of this
 * interface reside in the server.
 *
 * To use this interface within the server-client context you need a thin compatible implementation of statistics.
 *
 */
@PublicApi
public interface ThinAnalyzerContext {

    /**
     * @return the name of the analyzer.
     */
    public String getName();

    /**
     * Returns the time groups available on the server.
     *
     * @param resolution     the time resolution interested in. A valid resolution must be supplied.
     *
     * @return a selection of the intervals that are available for lookup on the server.
     */
    public TimeMultiSelection getAvailableTimeBinGroups(TimeResolution resolution);

    /**
     * Retrieves the time based group registered by the server for a specific time selection.
     *
     * @param timeSelection     a specific time selection deciding the interval interested in.
     *
     * @return a group with all time bins for the time slice. NULL will be returned if the time selection has not
     *          been recorded by the server.
     */
    public ThinTimeBinGroup getThinTimeBinGroup(TimeSelection timeSelection);

    /**
     * Returns the latest group available for the resolution supplied. This by latest available group at the time
     * the remote context was retrieved by the manager for the server. If the latest group needs to be updated
     * a new instance of the ThinAnalyzerContext must be retrieved from the ThinManager.
     *
     * @param resolution        the resolution of the group interested in.
     *
     * @return the latest group available for the resolution supplied.
     */
    public ThinTimeBinGroup getLatestThinTimeBinGroup(TimeResolution resolution);

    /**
     * Returns the latest recorded groups available to lookup on the server. If the flag including open groups
     * is supplied and set to true, the actual latest open group will be retrieved from the server as well, which
     * might take some time depending on the accessability. If the open group is wanted as it's open a better
     * approach is to do a direct lookup using getThinTimeBinGroup
     *
     * For example, use this method in the following manner:
     *
     * ThinManager manager = ...
     * ThinAnalyzerContext context = manager.getThinAnalyzerContext("pageLoadAnalyzer");
     * ThinTimeBinGroup group = context.getLatestThinTimeBinGroup(TimeResolution.MINUTE_LEVEL, true);
     * ThinTimeBin minute = group.getThinTimeBin("www.site.example");
     * String timeBasedValue = minute.getField("visits");
     *
     * @param resolution        the resolution of the group interested in.
     * @param includeOpen       if true the method perform an extra request to the remote server asking for the open group.
     *                              if false there will be no such extra server request, and instead the latest group
     *                              instance retrieved during instantiation of the receiving ThinAnalyzerContext object will
     *                              be returned.
     *
     * @return the latest group available for the resolution supplied.
     */
    public ThinTimeBinGroup getLatestThinTimeBinGroup(TimeResolution resolution, boolean includeOpen);


}
