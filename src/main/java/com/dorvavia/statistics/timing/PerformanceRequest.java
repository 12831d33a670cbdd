package com.dorvavia.statistics.timing;

/**
 * This is convenience class to create time point log messages
 * with the same request lifetime but with different identifer3
 * and automatic time.
 */
public class PerformanceRequest
{

    /**
     * These id3 values are what TimePointAnalyzer pairs on. Changing them changes which messages
     * count as open and close points.
     */
    public static String POINT_OPEN="{";
    public static String POINT_CLOSE="}";
    
    protected PagePerformance pagePerformance;
    protected String serverId;
    protected String identifier1;
    protected String identifier2;
    protected String requestId;
    
    /*
     * Logs a POINT_OPEN message when created.
     */
    public PerformanceRequest(PagePerformance pagePerformance,
                              String serverId,
                              String requestId,
                              String identifier1,
                              String identifier2)
    {
        super();
        this.pagePerformance=pagePerformance;
        this.serverId=serverId;
        this.requestId=requestId;
        this.identifier1=identifier1;
        this.identifier2=identifier2;
        // Timing starts at construction, because the open point is logged here.
        log(POINT_OPEN);
    }

    /**
     * Logs the specified identifier with the current time.
     */
    public void log(String identifier3)
    {
        // Message times are wall-clock milliseconds. The analyzer takes durations as differences
        // of these times.
        long now=System.currentTimeMillis();
        pagePerformance.logPoint(serverId, requestId,
                                 identifier1, identifier2, 
                                 identifier3, now);
    }

    /**
     * Marks the end of a request with a predefined POINT_CLOSE
     * log message with identifier3 POINT_CLOSE.
     */
    public void close()
    {
        // The analyzer pairs this close with the open that has the same id1 and id2.
        log(POINT_CLOSE);
    }

}
