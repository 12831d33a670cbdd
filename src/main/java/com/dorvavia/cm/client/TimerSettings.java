package com.dorvavia.cm.client;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Settings for the timing feature of the CM Server client.
 */
@PublicApi
public class TimerSettings
{
    /**
     * Both timing features are off unless enabled.
     */
    public static final boolean DEFAULT_MEASURE_TIME = false;
    public static final boolean DEFAULT_COUNT_REQUESTS = false;

    private boolean measureTime;
    private boolean countRequests;

    /**
     * Creates a new timer settings object with default settings.
     *
     * @see #DEFAULT_COUNT_REQUESTS
     * @see #DEFAULT_MEASURE_TIME
     */
    public TimerSettings()
    {
        this(DEFAULT_MEASURE_TIME, DEFAULT_COUNT_REQUESTS);
    }

    /**
     * Creates a new timer settings object.
     *
     * @param measureTime if this is <code>true</code>, the CM Server client
     * will keep track of how long each individual operation takes to execute.
     * @param countRequest if this is <code>true</code>,
     * the CM Server client will keep track of how many invocations of each
     * operation has been done.
     */
    public TimerSettings(boolean measureTime, boolean countRequest)
    {
        this.measureTime = measureTime;
        this.countRequests = countRequest;
    }

    /**
     * Creates a new timer settings object with the same settings as an existing
     * one.
     *
     * @throws NullPointerException if timerSettings is <code>null</code>.
     */
    public TimerSettings(TimerSettings timerSettings)
    throws NullPointerException
    {
        // Copies the values at construction; later changes to either object do not affect the
        // other.
        this(timerSettings.measureTime, timerSettings.countRequests);
    }

    public boolean isMeasureTime()
    {
        return measureTime;
    }

    public void setMeasureTime(boolean measureTime)
    {
        this.measureTime = measureTime;
    }

    public boolean isCountRequests()
    {
        return countRequests;
    }

    public void setCountRequests(boolean countRequests)
    {
        this.countRequests = countRequests;
    }

    public String toString()
    {
        // With the defaults this gives "<measureTime=false, countRequests=false>".
        return "<measureTime=" + measureTime + ", countRequests=" +
        countRequests + '>';
    }



}
