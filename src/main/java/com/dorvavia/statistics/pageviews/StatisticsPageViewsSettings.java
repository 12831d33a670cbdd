package com.dorvavia.statistics.pageviews;

import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class provides all settings for the
 * {@link com.dorvavia.statistics.pageviews.StatisticsPageViews StatisticsPageViews} class.
 * The settings are:
 *
 * <ul>
 * <li><code>analyzerName</code>  the analyzer to use.  <br>
 * Default value: no default</li>
 *
 * <li><code>resolution</code> the time resolution to use when creating
 * Thin Time Bins.<br>
 * Default value: time resolution 6.</li>
 *
 * <li><code>intervalExtension</code> the number of resolution intervals to add
 * before the time resolution start date when looking for data.
 * <br>
 * Default value: 0.</li>
 *
 * <li><code>fieldName</code> the name of the field in thin time bins where
 * the page views statistic is to be found.<br>
 * Default value: int0</li>
 *
 * <li><code>topListLength</code> the length of the top list.
 * <br>
 * Default value: 20.</li>
 *
 * <li><code>messageType</code> the message type to record messages there.
 * NOT YET IN USE<br>
 * Default value: URL_REQUEST</li>
 *
 * <li><code>messageIdField</code> the field for ids.
 * NOT YET IN USE<br>
 * Default value: a</li>
 *
 * <li><code>parseIdsAsPaths</code>  interpret ids as paths.<br>
 * A message may be identified with a / separated path
 * (so that /a/b/c/index.html is the same as the
 * page index.html in path /a/b/c) or with a / separated absolute URL,
 * (that is, http://host.example/a/b/c/index.html will not be mixed with the
 * index.html in /a/b/c).
 * <br>
 * Default value: parseIdsAsPaths = true</li>
 * </ul>
 *
 */
@PublicApi
public class StatisticsPageViewsSettings
{
    /** The class name. */
    private final static String CLASS =
        StatisticsPageViewsSettings.class.getName();

    /** The logger */
    private final static Logger logger =
            Logger.getLogger(StatisticsPageViewsSettings.class.getName());

    /** Time resting when reading Thin Time Bins. */
    private long sleepTime = 200;

    /** Time between update attempts in auto
        update mode. This is not used. */
    private long sendInterval = 15000;

    /** The length of top lists in all page views instances created. */
    private int topListLength = 20;

    /** Minimum time after the start of the current bin before
    that bin is used instead of the previous one. */
    private long lagTime = 60000;


    /**
     * These defaults match the ones listed in the class description.
     */
    private String messageType = "URL_REQUEST";
    private boolean sendDataToServer = false;
    private boolean parseIdsAsPaths = true;
    private boolean useAccumulatedData = false;
    private String messageIdField = "a";
    private String fieldName = "int0";
    private String separator = "/";
    /**
     * Built without a calendar, unlike the resolutions StatisticsPageViews builds from the
     * manager.
     */
    private TimeResolution resolution = new TimeResolution(6);
    private int intervalExtension = 0;

    /**
     * -1 means the start is computed from the current time in getStartTime.
     */
    private long startTime = -1;

    /**
     * Any negative value means the system clock is used.
     */
    private long currentTimeMillis = -1;

    /** The analyzer name. */
    private String analyzerName;

    /**
     * Get an instance with default settings.
     */
    public StatisticsPageViewsSettings()
    {
    }

    /**
     * Construct an instance with default settings but with a specific
     * analyzer.
     */
    public StatisticsPageViewsSettings(String analyzerName)
    {
        this();

        // This path skips the null and empty check in setAnalyzerName, so any name, including
        // null, is stored.
        this.analyzerName = analyzerName;
    }

    /** The default setting singleton. */
    private static StatisticsPageViewsSettings defaultSettings =
        new StatisticsPageViewsSettings();

    /**
     * Get the default settings. A shared static instance is returned.
     */
    public static StatisticsPageViewsSettings getSettings()
    {
        // The same mutable instance goes to every caller, so a setter called on it affects all
        // users.
        return defaultSettings;
    }

    /**
     * @return returns the current top list length.
     */
    public int getTopListLength()
    {
        return topListLength;
    }

    /**
     * Set the current top list length.
     * @param topListLength the new top list length.
     */
    public void setTopListLength(int topListLength)
    {
        this.topListLength = topListLength;
    }

    /**
     * Set the analyzer name.
     */
    public void setAnalyzerName(String analyzerName)
    {
        // Null or empty names are ignored and the previous name is kept.
        if (analyzerName == null || analyzerName.equals(""))
        {
            logger.log(Level.WARNING, "Attempt to set empty analyzer name.");
            return;
        }

        this.analyzerName = analyzerName;
    }

    /**
     * @return returns the analyzer name used in this instance.
     */
    public String getAnalyzerName()
    {
        return analyzerName;
    }

    /**
     * NOT IN USE.
     */
    public long getSendInterval()
    {
        return sendInterval;
    }

    /**
     * NOT IN USE.
     */
    public void setSendInterval(long sendInterval)
    {
        this.sendInterval = sendInterval;
    }

    /**
     * The sleep time when reading Thin Time Bins.
     * @return the sleep time in milliseconds.
     */
    public long getSleepTime()
    {
        return sleepTime;
    }

    /**
     * Set the sleep time when reading Thin Time Bins.
     * @param sleepTime the sleep time in milliseconds.
     */
    public void setSleepTime(long sleepTime)
    {
        this.sleepTime = sleepTime;
    }

    /**
     * Get the update interval.
     * Always -1, meaning automatic updating is turned off.
     */
    public long getUpdateInterval()
    {
        // Always -1 whatever setUpdateInterval was given, since that setter stores nothing.
        return -1;
    }

    /**
     * Does nothing; automatic updating is not supported.
     */
    public void setUpdateInterval(long updateInterval)
    {
    }

    /**
     * Get the message type used for sending data to the server.
     * NOT YET IN USE.
     */
    public String getMessageType()
    {
        return messageType;
    }

    /**
     * Set the message type used when sending data to the
     * statistics server.
     * NOT YET IN USE.
     */
    public void setMessageType(String messageType)
    {
        this.messageType = messageType;
    }

    /**
     * Return id field used when sending data to the
     * statistics server.
     * NOT YET IN USE.
     */
    public String getMessageIdField()
    {
        return messageIdField;
    }

    /**
     * Set the id field used when sending data to the
     * statistics server.
     */
    public void setMessageIdField(String messageIdField)
    {
        this.messageIdField = messageIdField;
    }

    /**
     * Tells whether accumulated data (keys ending in .acc) is used.
     * Non-accumulated data is stored under the plain id.
     */
    public boolean useAccumulatedData()
    {
        return useAccumulatedData;
    }

    /**
     * @see #useAccumulatedData()
     */
    public void setUseAccumulatedData(boolean newValue)
    {
        useAccumulatedData = newValue;
    }

    /**
     * Set whether data should be sent to the server.
     * NOT YET IN USE.
     */
    public void setSendDataToServer(boolean newValue)
    {
        sendDataToServer = newValue;
    }

    /**
     * @see #setSendDataToServer(boolean)
     * NOT YET IN USE.
     */
    public boolean getSendDataToServer()
    {
        return sendDataToServer;
    }

    /**
     * Get the resolution used.  This is useful for logging, since this
     * is where data was fetched.
     *
     * @return the resolution used when looking up thin time bins for
     * page view statistics.
     */
    public TimeResolution getResolution()
    {
        return resolution;
    }

    /**
     * Change the Time Resolution used when looking up thin time bins
     * for statistics data.
     *
     * @param newResolution the new resolution to use.
     */
    public void setTimeResolution(TimeResolution newResolution)
    {
        resolution = newResolution;
    }

    /**
     * Change the Time Resolution used when looking up thin time bins
     * for statistics data.
     *
     * @param newResolution the new resolution to use.
     */
    public void setTimeResolution(int newResolution)
    {
        // The new resolution has no calendar attached.
        resolution = new TimeResolution(newResolution);
    }

    /**
     * @see #setIntervalExtension(int)
     */
    public int getIntervalExtension()
    {
        return intervalExtension;
    }

    /**
     * Adds interval extension time resolution intervals before
     * the real beginning of the requested resolution interval.
     *
     * @param intervalExtension the number of intervals that will be
     * added.
     */
    public void setIntervalExtension(int intervalExtension)
    {
        this.intervalExtension = intervalExtension;
    }

    /**
     * Get the field name used for storing the pageview statistics.
     */
    public String getFieldName()
    {
        return fieldName;
    }

    /**
     * Set the field name used for storing the pageview statistics.
     */
    public void setFieldName(String newName)
    {
        fieldName = newName;
    }

    /**
     * Should ids be parsed as paths?
     * If set to true, aaa/bbb/ccc/index.html will be split into
     * aaa/bbb/ccc and index.html.
     */
    public boolean parseIdsAsPaths()
    {
        return parseIdsAsPaths;
    }

    /**
     * Should ids be parsed as paths?
     * If true, (default) then delimeters (normally /) will be used
     * for splitting the id into a page id and a path.  If false, the id
     * will just be the id, with no path and no splitting.
     * @param value true for storing ids as paths, false for storing
     * them directly as ids.
     */
    public void setParseIdsAsPaths(boolean value)
    {
        parseIdsAsPaths = value;
    }

    /**
     * Set the start time.  -1 means the start time is computed from
     * the current time.
     */
    public void setStartTime(long time)
    {
        startTime = time;
    }

    /**
     * Set the lag time.  If no interval extension is set and the current
     * time is less than this many milliseconds after the start of the
     * resolution interval, the previous interval start is used.
     */
    public void setLagTime(long millis)
    {
        lagTime = millis;
    }

    /**
     * Get the current time.  If a current time has been set, that value
     * is returned; otherwise the system time is used.
     *
     * @return the current time
     */
    synchronized long getCurrentTimeMillis()
    {
        logger.entering(CLASS, "getCurrentTimeMillis");

        long theTime = currentTimeMillis;

        try
        {
            // Any negative value, not only -1, falls back to the system clock, read fresh on each
            // call.
            if (theTime < 0)
                theTime = System.currentTimeMillis();
            return theTime;
        }
        finally
        {
            logger.exiting(CLASS, "getCurrentTimeMillis", new Date(theTime));
        }
    }

    /**
     * Set the current time.
     *
     * @param newTime the new time
     */
    synchronized void setCurrentTimeMillis(long newTime)
    {
        logger.entering(CLASS, "setCurrentTimeMillis", new Date(newTime));

        currentTimeMillis = newTime;

        logger.exiting(CLASS, "setCurrentTimeMillis", new Date(currentTimeMillis));
    }

    /**
     * Get the start time.
     */
    public long getStartTime()
    {
        logger.entering(CLASS, "getStartTime");

        long result = startTime;

        try
        {
            // Only exactly -1 is computed. Every other value, including other negatives, is
            // returned unchanged.
            if (result == -1)
            {
                long currentTimeMillis = getCurrentTimeMillis();

                // Start of the bin that contains the current time.
                result = resolution.getStartTime(currentTimeMillis);

                logger.log(Level.FINEST, "Resolution start", new Date(result));

                // Each step moves back one bin. An extension of 2 starts two bins before the
                // current one.
                for (int i = 0; i < intervalExtension; i++)
                    result = resolution.getPreviousStartTime(result);

                // The lag check applies only without an extension. Example: with lagTime 60000 and
                // the time 30000 ms into a bin, 30000 < 60000, so the previous bin start is used.
                if (intervalExtension <= 0 &&
                    currentTimeMillis - result < lagTime)
                {
                    result = resolution.getPreviousStartTime(result);

                    logger.log(Level.FINEST, "Too close to start of bin, using previous",
                               new Date(result));
                }
            }
            return result;
        }
        finally
        {
            logger.exiting(CLASS, "getStartTime", new Date(result));
        }
    }

    /**
     * Get the path separator currently used.
     */
    public String getSeparator()
    {
        return separator;
    }

    /**
     * Set the path separator used when searching for and splitting ids.
     */
    public void setSeparator(String newSeparator)
    {
        separator = newSeparator;
    }
}
