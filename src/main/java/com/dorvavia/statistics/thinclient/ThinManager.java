package com.dorvavia.statistics.thinclient;

import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Calendar;
import java.util.Enumeration;

/**
 * The ThinManager interface provides methods for looking up data in a statistics server from a client.
 * The implementation of this interface only holds local cached information about the data available on
 * the server, no contact with the server is made until information is explicitly requested.
 *
 *
 */
@PublicApi
public interface ThinManager {

    /**
     * Returns the Calendar instance used to calculate which time instances that indicate which TimeSlice
     * that the TimeBin instance belong to.
     *
     * @return the calendar instance.
     */
    public Calendar getCalendar();

    /**
     * Returns an enumeration to all analyzers currently available on the statistics server.
     * 
     * @return the current enumeration of all analyzers available on the statistics server.
     */
    public Enumeration enumerateAnalyzerNames();
    /**
     * Same as normal analyzer name query, but for the http version.
     *
     * @see #enumerateAnalyzerNames()
     */
    public String[] getAnalyzerNames();
    /**
     * Same as normal analyzer name query, but for the http version.
     *
     * @see #enumerateAnalyzerNames()
     */
    public String[] listAnalyzers();

    /**
     * Retrieves a context for a specific analyzer registered on the server. The ThinAnalyzerContext instance
     * retrieved will depend on the remote server implementation. This way you can utilize anything like
     * a common framework thin client for retrieving a specific analyzer like the page request thin client,
     * by casting the return type of this method.
     *
     * @param analyzerName      name of the analyzer registered on the server
     * @return valid remote analyzer context instance, or NULL if the analyzer is not registered on server.
     */
    public ThinAnalyzerContext getThinAnalyzerContext(String analyzerName);

    /**
     * Returns the latest value found in any field of any TimeBin detectable in the current local
     * caches of the thin client. The search is conducted for the latest recorded TimeBin for
     * the timeResolution and group name supplied, which means that the global latest value is not
     * necessarily been found in this query.
     *
     * @param analyzerName      the name of the analyzer interested in.
     * @param timeResolution    the resolution of the time bin interested in.
     * @param groupName         the name of the group interested in, null if all groups.
     * @param fieldName         the name of the field interested in.
     *
     * @return null if the field name does not exist in any of the recent bins queried. If the field name is
     * valid there should always be a value found. The value returned might be aggregated since the server has
     * reached or exceeded its aggregation threshold.
     */
    public String getLatestValue(String analyzerName, TimeResolution timeResolution, String groupName, String fieldName);

    /**
     * Returns the value of a TimeSlice derived from a TimeSelection supplied. If the selection represent
     * a TimeSlice prior to current real time, it will be interpreted as a start and end position, and
     * the values found on the server for that interval will be added and finally returned.
     * 
     * @param analyzerName      the name of the analyzer interested in.
     *
     * @return the summed value
     */
    public String getValue(String analyzerName, TimeSelection timeSelection, String groupName, String fieldName);

    /**
     * Returns the interpolated value for a specific time instance, based on the values found in the cache.
     * Linear interpolation will be used to interpolate the value.
     * 
     * @return The interpolated value. Null if no values found on the server.
     */
    public Long getInterpolatedValue(String analyzerName, TimeResolution timeResolution, long time, String groupName, String fieldName);

}
