package com.dorvavia.statistics.pageviews;

import com.dorvavia.statistics.thinclient.ThinAnalyzerContext;
import com.dorvavia.statistics.thinclient.ThinManager;
import com.dorvavia.statistics.thinclient.ThinTimeBin;
import com.dorvavia.statistics.thinclient.ThinTimeBinGroup;
import com.dorvavia.statistics.thinutil.SummarizingThinTimeBinGroup;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Present pageviews from a statistics server.  This class extends
 * DefaultPageViews.
 *
 * @see DefaultPageViews
 *
 */
@PublicApi
public final class StatisticsPageViews extends DefaultPageViews
{
    /** The class name, for logging. */
    private static final String CLASS = StatisticsPageViews.class.getName();

    /**
     * The logger, named after this class.
     * To see errors and warnings, set this logger's level to warning and
     * make sure a handler is set up and at that level.
     * To get a lot of details on what is going on, set this logger's
     * level to finest.
     */
    private static final Logger logger =
            Logger.getLogger(StatisticsPageViews.class.getName());


    /**
     * Set to true if this StatisticsPageView thinks
     * it can work.  If true, this instance can be used normally.
     * If there was a problem and the statistics engine not working,
     * it will always return zero statistics.
     */
    private boolean statisticsAvailable = true;

    /** The settings. */
    private StatisticsPageViewsSettings settings;

    /** The statistics manager. */
    private ThinManager manager;

    /**
     * The current time bin group.
     */
    private ThinTimeBinGroup currentGroup;

    /**
     * Tells whether this class looks for accumulated or non-accumulated data.
     */
    boolean accumulatedData = false;

    /**
     * The suffix used to identify accumulated data entries.
     */
    private static final String ID_SUFFIX = ".acc";

    /**
     * An exception thrown if the statistics package could not initialize.
     */
    public static class StatisticsInitializationException extends
            RuntimeException
    {
        /**
         * Create a new StatisticsInitializationException.
         *
         * @param message a message describing what happened.
         */
        StatisticsInitializationException(String message)
        {
            super(message);
        }
    }

    /**
     * Create a new StatisticsPageViews instance.
     *
     * @param  analyzerName   the name of the analyzer type contains the
     *                        data.  If the analyzer name does not exist,
     *                        this instance will be nearly useless.
     *                        Check error messages from com.dorvavia.statistics.pageviews,
     *                        com.dorvavia.statistics.thinclient and
     *                        com.dorvavia.statistics.thinbuffer if
     *                        you are seeing consistently zeroes in all
     *                        statistics.
     * @param manager         the statistics manager.
     */
    public StatisticsPageViews(String analyzerName, ThinManager manager)
    {
        // Every setting except the analyzer name keeps its default.
        this(new StatisticsPageViewsSettings(analyzerName), manager);
    }

    /**
     * Create a new StatisticsPageViews instance.
     *
     * @param  settings   all settings necessary for fetching and presenting data.
     * @param  manager    the statistics manager.
     */
    public StatisticsPageViews(StatisticsPageViewsSettings settings,
            ThinManager manager)
    {
        logger.log(Level.FINE,
                "Initializing. Contacting statistics server.");

        this.settings = settings;

        // Copied once at construction. Later changes to the settings' top list length do not reach
        // this instance.
        setTopListLength(settings.getTopListLength());

        this.manager = manager;

        ThinAnalyzerContext statisticsAnalyzer;

        String analyzerName = settings.getAnalyzerName();

        logger.log(Level.FINE, "Getting analyzer " + analyzerName + "...");

        // A null result is treated as an empty list by both loops below.
        String[] analyzers = manager.listAnalyzers();

        statisticsAnalyzer = null;
        // Only an exact, case-sensitive name match counts, so a null analyzer name never matches.
        // The loop does not stop at the first match.
        for (int i = 0; analyzers != null && i < analyzers.length; i++)
        {
            if (analyzers[i].equals(analyzerName))
            {
                statisticsAnalyzer =
                    manager.getThinAnalyzerContext(analyzerName);
            }
        }

        // A missing analyzer does not throw. The instance is marked unavailable, and
        // statisticsAvailable() then reports false for its whole life, since nothing here sets it
        // back.
        if (statisticsAnalyzer == null)
        {
            StringBuffer analyzersString = new StringBuffer(100);

            for (int i = 0; analyzers != null && i < analyzers.length; i++)
            {
                if (i > 0)
                    analyzersString.append(", ");
                analyzersString.append(analyzers[i]);
            }

            statisticsAvailable = false;

            logger.log(Level.WARNING,
                "No analyzer called " + analyzerName +
                " was present. The known analyzers are: " + analyzersString);
        }
    }

    /**
     * Get the time bin group for the current time interval.
     */
    ThinTimeBinGroup getCurrentGroup()
    {
        // Bin boundaries are taken from the manager's calendar, not the calendar-less resolution
        // kept in the settings.
        TimeResolution r = new TimeResolution(settings.getResolution().getResolution(), manager.getCalendar());
        long startTime = settings.getStartTime();
        TimeSelection selection = r.createSelection(startTime);

        return getCurrentGroup(selection);
    }

    /**
     * Get the time bin group for the given time selection, creating
     * a new group when the selection starts after the current group.
     */
    ThinTimeBinGroup getCurrentGroup(TimeSelection selection)
    {
        logger.entering(CLASS, "getCurrentGroup", selection);
        try
        {
            // The summarizing fallback always uses resolution 6, whatever settings.getResolution()
            // holds.
            TimeResolution r = new TimeResolution(
                    6, manager.getCalendar());

            long startTime = selection.getStartTime();

            // The group is replaced on the first call or when the start moves later. An equal or
            // earlier start keeps the existing group.
            if (currentGroup == null ||
                currentGroup.getTimeSelection().getStartTime() < startTime)
            {
                // With a positive interval extension the analyzer is never asked, so the group is
                // always a summarizing one.
                if (settings.getIntervalExtension() > 0)
                {
                    currentGroup = null;
                }
                else
                {
                    ThinAnalyzerContext analyzer =
                        manager.getThinAnalyzerContext(settings.getAnalyzerName());

                    // Any exception lands here and falls back to a summarizing group, including a
                    // NullPointerException from a null analyzer context.
                    try
                    {
                        currentGroup = analyzer.getThinTimeBinGroup(selection);
                    }
                    catch (Exception e)
                    {
                        currentGroup = null;
                    }
                }

                if (currentGroup == null)
                {
                    // Fall back to a group summarizing the data from
                    // the start time onwards.
                    currentGroup = new SummarizingThinTimeBinGroup(
                        manager,
                        settings.getAnalyzerName(),
                        r,
                        startTime,
                        -1L);
                }

                logger.log(Level.FINE, "New current group",
                           new Object[] { currentGroup, currentGroup.getTimeSelection() });
            }
            else if (!(currentGroup instanceof SummarizingThinTimeBinGroup))
            {
                // On an unchanged start, analyzer groups are fetched again on every call.
                // Summarizing groups are kept as they are.
                ThinAnalyzerContext analyzer =
                    manager.getThinAnalyzerContext(settings.getAnalyzerName());

                // A failure here leaves currentGroup null, so null is returned. The next call then
                // takes the first branch and falls back to summarizing.
                try
                {
                    currentGroup = analyzer.getThinTimeBinGroup(selection);
                }
                catch (Exception e)
                {
                    currentGroup = null;
                }
            }

            return currentGroup;
        }
        finally
        {
            logger.exiting(CLASS, "getCurrentGroup", currentGroup);
        }
    }

    //
    // Implementation of PageViews
    //

    /**
     * Update the statistics.  This sets a new top list,
     * replacing the old entries with the ones
     * the statistics server got hold of.
     *
     * @see DefaultPageViews#updateStatistics()
     */
    @Override
    public void updateStatistics()
    {
        logger.entering(CLASS, "updateStatistics");

        try
        {
            // Counts are collected in a fresh object and swapped in only when finished. If no
            // group is available, the previous statistics stay in place.
            DefaultPageViews pageViews = new DefaultPageViews();

            pageViews.setTopListLength(getTopListLength());

            ThinTimeBinGroup tbs = getCurrentGroup();

            if (tbs != null)
            {
                updateStatistics(pageViews, tbs);

                setPageViews(pageViews);
            }
        }
        finally
        {
            logger.exiting(CLASS, "updateStatistics");
        }
    }

    /**
     * Update the statistics.
     *
     * @param pageViews The PageViews object used for storing statistics.
     * @param mtbg the ThinTimeBinGroup used for fetching data.
     */
    private void updateStatistics(DefaultPageViews pageViews,
            ThinTimeBinGroup mtbg)
    {
        logger.entering(CLASS, "updateStatistics", new Object[] { pageViews, mtbg });
        try
        {
            // A null enumeration is handled as no keys.
            Enumeration keyEnum = enumerateKeys(mtbg);

            int foundKeys = 0;

            while (keyEnum != null && keyEnum.hasMoreElements())
            {
                String key = (String)keyEnum.nextElement();

                logger.log(Level.FINEST, "Processing key", key);

                // Counts every key, including ones skipped below for a zero count or the
                // accumulated suffix.
                foundKeys++;

                ThinTimeBin tb = getThinTimeBin(mtbg, key);

                int count = getValue(tb);

                // Zero, negative and unreadable counts are skipped; getValue gives 0 for
                // unreadable ones.
                if (count > 0)
                {
                    // Keys ending in ".acc" are used, without the suffix, only when accumulated
                    // data is on. Plain keys are counted only when it is off.
                    if (key.endsWith(ID_SUFFIX))
                    {
                        if (settings.useAccumulatedData())
                            updateCount(key.substring(0, key.length() - ID_SUFFIX.length()),
                                        count, pageViews);
                    }
                    else if (!settings.useAccumulatedData())
                    {
                        updateCount(key, count, pageViews);
                    }
                }
            }

            // The threshold of 5 only triggers a FINE diagnostic and changes no data.
            if (foundKeys < 5)
            {
                logger.log(Level.FINE, "Statistics server reported back only " + foundKeys +
                           " keys.  Does the statistics server get any data?");
            }

            // Top lists are built only after all counts are set, because each entry is passed to
            // the list as both its new and its old value.
            if (getTopListLength() > 0)
            {
                logger.log(Level.FINE, "Building top lists");

                Iterator paths = pageViews.getPaths();

                while (paths.hasNext())
                {
                    String path = (String)paths.next();

                    makeTopListForPath(path, pageViews);
                }
            }
        }
        finally
        {
            logger.exiting(CLASS, "updateStatistics");
        }
    }

    /**
     * @see ThinTimeBinGroup#getThinTimeBin(String)
     */
    private ThinTimeBin getThinTimeBin(ThinTimeBinGroup mtbg, String key)
    {
        // A summarizing group is read at the settings' current time, which can be pinned with
        // setCurrentTimeMillis. Other groups take the key alone.
        return mtbg instanceof SummarizingThinTimeBinGroup ?
            ((SummarizingThinTimeBinGroup) mtbg).getThinTimeBin(key, settings.getCurrentTimeMillis()) :
            mtbg.getThinTimeBin(key);
    }

    /**
     * @see ThinTimeBinGroup#enumerateKeys()
     */
    private Enumeration enumerateKeys(ThinTimeBinGroup mtbg)
    {
        return mtbg instanceof SummarizingThinTimeBinGroup ?
            ((SummarizingThinTimeBinGroup) mtbg).enumerateKeys(settings.getCurrentTimeMillis()) :
            mtbg.enumerateKeys();
    }

    /**
     * Build the top list for one path.
     *
     * @param path the path in PageViews
     * @param pageViews the PageViews where the top list should be stored.
     */
    void makeTopListForPath(String path, DefaultPageViews pageViews)
    {
        logger.entering(CLASS, "updateStatistics", new Object[] { path });

        try
        {
            TopList tl = pageViews.getTopList(path);

            Map pathPageViews = pageViews.getPathPageViews(path);

            logger.log(Level.FINEST, "Page views for path", pathPageViews);

            // Each entry is removed and re-added in one step, so repeated runs never list a page
            // twice.
            for (Iterator i = pathPageViews.keySet().iterator(); i.hasNext(); )
            {
                PageViewInfo pvi =
                    pageViews.getPageViewInfo(path, (String)i.next());

                tl.pageViewed(pvi, pvi);
            }

        }
        finally
        {
            logger.exiting(CLASS, "updateStatistics");
        }
    }

    /**
     * Get a time bin.
     * @param binGroup The ThinTimeBinGroup to fetch the data from.
     * @param path The path of the page.
     * @param id The ID of the page.
     */
    ThinTimeBin getThinTimeBin(String path, String id,
                                ThinTimeBinGroup binGroup)
    {
        // The capacity leaves room for the separator and ".acc". Example: path "a/b" and id
        // "x.html" give "a/b/x.html", or "a/b/x.html.acc" with accumulated data.
        StringBuffer keyBuffer = new StringBuffer(path.length() + id.length() + 5);
        keyBuffer.append(path);
        keyBuffer.append(settings.getSeparator());
        keyBuffer.append(id);
        if (settings.useAccumulatedData())
            keyBuffer.append(ID_SUFFIX);

        String key = keyBuffer.toString();

        return getThinTimeBin(binGroup, key);
    }

    /**
     * Get the pageviews counter from a bin.
     */
    int getValue(ThinTimeBin t)
    {
        // Returns 0 for a missing bin, a missing field, or text that does not parse as an int,
        // including numbers beyond int range.
        if (t == null) return 0;

        String s = t.getField(settings.getFieldName());
        int value = 0;
        if (s != null)
        {
            try
            {
                value = Integer.parseInt(s);
            }
            catch (NumberFormatException ignore)
            {}
        }
        return value;
    }

    /**
     * Read the page view data from a thin time bin and create a PageViewInfo
     * object.
     */
    PageViewInfo getStatistics(String path, String id,
                                ThinTimeBinGroup binGroup)
    {
        DefaultPageViewInfo result = new DefaultPageViewInfo(id);

        ThinTimeBin t = getThinTimeBin(path, id, binGroup);

        // Without a bin, the result keeps the initial count of a new DefaultPageViewInfo.
        if (t != null)
        {
            result.setPageViews(getValue(t));
        }

        return result;
    }

    /**
     * Parse (from hashtable key in manager) and update the page stats.
     *
     * @param key key from statistics server.
     * @param value number of page views.
     * @param pageViews PageViews object to change (add/update page view info).
     */
    private void updateCount(String key, int value, PageViews pageViews)
    {
        String path = null;
        String id = key;
        if (settings.parseIdsAsPaths())
        {
            // Splits at the last separator. Example: "a/b/x.html" gives path "a/b" and id
            // "x.html".
            int pathIdx = key.lastIndexOf(settings.getSeparator());
            // A key with no separator, or whose only separator is at index 0, keeps a null path
            // and the whole key as its id.
            if (pathIdx > 0)
            {
                path = key.substring(0, pathIdx);
                // The id is the text after the last separator.
                id   = key.substring(pathIdx + 1, key.length());
            }
        }

        // The page views object must return a DefaultPageViewInfo for any path and id, or the cast
        // fails.
        DefaultPageViewInfo pageView =
            (DefaultPageViewInfo)pageViews.getPageViewInfo(path, id);

        // Overwrites rather than adds, so the last count for a path and id wins.
        pageView.setPageViews(value);
    }


    //
    // Thinclient specific support/override
    //


    /**
     * @return true if statistics are working correctly.
     */
    @Override
    public boolean statisticsAvailable()
    {
        return statisticsAvailable;
    }

    /**
     * @return the time resolution used to divide the data into separate bins.
     */
    public TimeResolution getResolution()
    {
        return settings.getResolution();
    }

    /**
     * Get a String representation of this class, for logging and debugging.
     */
    @Override
    public String toString()
    {
        // Example output: "[PageViews: analyzer=web, resolution=<resolution> + 0]", where the last
        // number is the interval extension.
        return "[PageViews: analyzer=" + settings.getAnalyzerName() +
            ", resolution=" + getResolution() + " + " +
            settings.getIntervalExtension() + "]";
    }
}
