/*
 * Keeps a registry of PageViews objects, one per analyzer name and (time resolution, interval
 * extension) pair, held in a two-level map of ConcurrentHashMaps. Lookups and creations lock the
 * outer map, so checking for an entry and adding a new one happen as one step. A new
 * StatisticsPageViews gets its settings from generateSettings, shares the injected ThinManager and
 * is updated once before it is registered. Page hits reach every entry of an analyzer through
 * updatePageViewsLocally, while PageViewsUpdater periodically calls updateAllPageViews and reads
 * the update interval kept here. The two inner classes are live views over this manager's fields.
 */
package com.dorvavia.statistics.pageviews.impl;

import com.dorvavia.common.collections.Pair;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.statistics.pageviews.PageViews;
import com.dorvavia.statistics.pageviews.PageViewsAlreadyExistsException;
import com.dorvavia.statistics.pageviews.PageViewsManager;
import com.dorvavia.statistics.pageviews.StatisticsPageViews;
import com.dorvavia.statistics.pageviews.StatisticsPageViewsSettings;
import com.dorvavia.statistics.thinclient.ThinManager;
import com.dorvavia.statistics.time.TimeResolution;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultPageViewsManager implements PageViewsManager {

    private static final Logger LOG = LogUtil.getLog();

    /**
     * Passed to every StatisticsPageViews this manager creates, so all of them share one
     * ThinManager.
     */
    private final ThinManager _thinManager;

    /**
     * The outer key is the analyzer name and the inner key is the (resolution, extension) pair.
     * The outer map is also the monitor for get and create. updatePageViewsLocally,
     * updateAllPageViews and the statistics view read it without that lock and rely on
     * ConcurrentHashMap's concurrent reads and iteration.
     */
    private final Map<String, Map<Pair<TimeResolution, Integer>, PageViews>> _pageViewsByAnalyzer =
        new ConcurrentHashMap<String, Map<Pair<TimeResolution, Integer>, PageViews>>();

    /**
     * Seconds between update passes, 60 by default. PageViewsUpdater skips updating when the value
     * is zero or less and then sleeps one second.
     */
    private int _updateInterval = 60;

    /**
     * Used only as the lock object for _updateCount, so counting does not contend with the map
     * lock.
     */
    private Object[] _statisticsMutex = new Object[] {};

    /**
     * Counts completed updateAllPageViews passes and is guarded by _statisticsMutex.
     */
    private int _updateCount = 0;

    public DefaultPageViewsManager(ThinManager thinManager) {
        _thinManager = thinManager;
    }

    /**
     * Will return a PageViews with 0 as interval extension.
     *
     * @see PageViewsManager#getPageViews(String, TimeResolution, boolean)
     */
    public PageViews getPageViews(String analyzerName,
                                  TimeResolution intervalStartTimeQuantization,
                                  boolean createIfNecessary) {
        return getPageViews(analyzerName,
                            intervalStartTimeQuantization,
                            0,
                            createIfNecessary);
    }

    /**
     * Returns the entry for the exact name, resolution and extension. When that entry is absent
     * and createIfNecessary is true, it creates and registers one; when absent and the flag is
     * false, it returns null. A null name or resolution throws NullPointerException before any
     * lookup.
     */
    public PageViews getPageViews(String analyzerName,
                                  TimeResolution intervalStartTimeQuantization,
                                  int intervalExtension,
                                  boolean createIfNecessary) {
        if (null == analyzerName) {
            throw new NullPointerException("Could not get page views, analyserName is not allowed to be null.");
        }

        if (null == intervalStartTimeQuantization) {
            throw new NullPointerException("Could not get page views for analyzer '" + analyzerName
                + "' , timeResolution is not allowed to be null.");
        }

        // Holding the outer map's monitor across lookup and creation stops two concurrent callers
        // from each creating a PageViews for the same key. The first update of a new instance also
        // runs inside this lock.
        synchronized (_pageViewsByAnalyzer) {
            PageViews pageViews = getPageViewsInternal(analyzerName,
                                                       intervalStartTimeQuantization,
                                                       intervalExtension);
            if (pageViews == null && createIfNecessary) {
                pageViews = createPageViewsInternal(analyzerName,
                                                    intervalStartTimeQuantization,
                                                    intervalExtension);
            }
            return pageViews;
        }

    }

    /**
     * Will create a PageViews with 0 as interval extension.
     * @see PageViewsManager#createPageViews(String, TimeResolution)
     */
    public void createPageViews(String analyzerName,
                                TimeResolution intervalStartTimeQuantization)
        throws PageViewsAlreadyExistsException {
        createPageViews(analyzerName,
                        intervalStartTimeQuantization,
                        0);
    }

    /**
     * Unlike getPageViews, an existing entry for the same name, resolution and extension raises
     * PageViewsAlreadyExistsException. The same resolution with a different extension is a
     * separate entry and is allowed.
     */
    public void createPageViews(String analyzerName,
                                TimeResolution intervalStartTimeQuantization,
                                int intervalExtension)
        throws PageViewsAlreadyExistsException {
        if (null == analyzerName) {
            throw new NullPointerException("Could not create page views, analyserName is not allowed to be null.");
        }

        if (null == intervalStartTimeQuantization) {
            throw new NullPointerException("Could not create page views for analyzer '" + analyzerName
                + "' , timeResolution is not allowed to be null.");
        }

        // Uses the same lock as getPageViews, so the existence check and the creation cannot
        // interleave with another get or create.
        synchronized (_pageViewsByAnalyzer) {
            PageViews pageViews = getPageViewsInternal(analyzerName,
                                                       intervalStartTimeQuantization,
                                                       intervalExtension);
            if (pageViews != null) {
                throw new PageViewsAlreadyExistsException(analyzerName,
                                                          intervalStartTimeQuantization,
                                                          intervalExtension);
            } else {
                createPageViewsInternal(analyzerName,
                                        intervalStartTimeQuantization,
                                        intervalExtension);
            }
        }
    }

    /**
     * Notifies all PageViews for the given analyzer that a page has been viewed.
     * @see PageViewsManager#updatePageViewsLocally(String, String, String)
     */
    public void updatePageViewsLocally(String analyzerName, String path, String id) {
        if (null == analyzerName) {
            throw new NullPointerException("Could not update page views locally, analyserName is not allowed to be null.");
        }
        // Read without the lock. An analyzer with no registered PageViews is silently ignored.
        // Path and id are passed on unchecked, so each PageViews decides how to handle null.
        Map<Pair<TimeResolution, Integer>, PageViews> pageViewsByResolution =
            _pageViewsByAnalyzer.get(analyzerName);

        if (pageViewsByResolution != null) {
            for (PageViews pageViews : pageViewsByResolution.values()) {
                pageViews.pageViewed(path, id);
            }
        }
    }

    /**
     * Gets an object exposing the statistics of this manager.
     */
    public PageViewsManagerStatistics getPageViewsManagerStatistics() {
        // Each call builds a new view object, but its getters read this manager's fields live, so
        // the values are not frozen at call time.
        return new PageViewsManagerStatistics();

    }

    /**
     * Gets an object exposing the settings of this manager.
     */
    public PageViewsManagerSettings getPageViewsManagerSettings() {
        // The returned object writes straight through to _updateInterval, the same field the
        // package-private setter changes, but without logging.
        return new PageViewsManagerSettings();
    }

    /**
     * Returns null when the analyzer has no inner map or the pair is absent. The lookup key is a
     * freshly built Pair, so a hit depends on Pair's equals and hashCode matching on both
     * components.
     */
    private PageViews getPageViewsInternal(String analyzerName,
                                           TimeResolution timeResolution,
                                           int intervalExtension) {
        PageViews pageViews = null;
        Map<Pair<TimeResolution, Integer>, PageViews> pageViewsByResolution =
            _pageViewsByAnalyzer.get(analyzerName);

        if (pageViewsByResolution != null) {
            pageViews = pageViewsByResolution.get(new Pair<TimeResolution, Integer>(timeResolution,
                                                                                    intervalExtension));
        }

        return pageViews;
    }

    /**
     * Callers hold the outer map's lock. The first updateStatistics call runs before the instance
     * is put into the map, so lock-free readers such as updateAllPageViews and
     * updatePageViewsLocally only reach an instance that has been updated once. If that call
     * throws, nothing is registered.
     */
    private PageViews createPageViewsInternal(String analyzerName,
                                              TimeResolution intervalStartTimeQuantization,
                                              int intervalExtension) {
        StatisticsPageViewsSettings settings =
            generateSettings(analyzerName, intervalStartTimeQuantization, intervalExtension);
        PageViews pageViews = new StatisticsPageViews(settings, _thinManager);
        pageViews.updateStatistics();
        addPageViewsInternal(pageViews,
                             analyzerName,
                             intervalStartTimeQuantization,
                             intervalExtension);
        return pageViews;
    }

    /**
     * Gets or creates the analyzer's inner map, then stores the entry. The get-then-put on the
     * outer map is atomic only because callers hold its lock. A put with an existing pair would
     * replace that entry, so callers look it up first.
     */
    private void addPageViewsInternal(PageViews pageViews,
                                      String analyzerName,
                                      TimeResolution intervalStartTimeQuantization,
                                      int intervalExtension) {
        LOG.log(Level.CONFIG, "Registering pageviews for " + analyzerName
                + " (" + intervalStartTimeQuantization + " + " + intervalExtension + ").");

        Map<Pair<TimeResolution, Integer>, PageViews> pageViewsByResolution =
            _pageViewsByAnalyzer.get(analyzerName);

        if (pageViewsByResolution == null) {
            pageViewsByResolution = new ConcurrentHashMap<Pair<TimeResolution,Integer>, PageViews>();
            _pageViewsByAnalyzer.put(analyzerName, pageViewsByResolution);
        }

        pageViewsByResolution.put(new Pair<TimeResolution, Integer>(intervalStartTimeQuantization,
                                                                    intervalExtension), pageViews);
    }

    /**
     * Copies the three key values into a fresh settings object and sets nothing else.
     */
    private StatisticsPageViewsSettings generateSettings(String analyzerName,
                                                         TimeResolution timeResolution,
                                                         int intervalExtension) {
        StatisticsPageViewsSettings settings = new StatisticsPageViewsSettings();
        settings.setAnalyzerName(analyzerName);
        settings.setTimeResolution(timeResolution);
        settings.setIntervalExtension(intervalExtension);

        return settings;
    }

    /**
     * Sets the number of seconds to sleep between statistics updates.
     */
    void setUpdateInterval(int seconds) {
        // No range check: a zero or negative value makes PageViewsUpdater skip updates and sleep
        // one second per loop.
        LOG.log(Level.CONFIG, "Changing statistics update interval to " + seconds + ".");
        _updateInterval = seconds;
    }

    /**
     * Gets the number of seconds to sleep between statistics updates.
     */
    int getUpdateInterval() {
        return _updateInterval;
    }

    /**
     * Called by the PageViewsUpdater thread when it is time to update every page views instance
     * in this manager.
     */
    void updateAllPageViews() {
        // Walks the live maps without the outer lock, so entries added during a pass may or may
        // not be visited. An exception from any updateStatistics call stops the pass and leaves
        // _updateCount unchanged, because the increment comes after both loops.
        LOG.log(Level.FINE, "Updating pageviews statistics.");

        for (Map.Entry<String, Map<Pair<TimeResolution, Integer>, PageViews>> entry : _pageViewsByAnalyzer.entrySet()) {
            LOG.log(Level.FINE, "Updating all resolutions for analyzer: " + entry.getKey() + ".");
            Map<Pair<TimeResolution, Integer>, PageViews> pageViewsByResolution = entry.getValue();

            for (Map.Entry<Pair<TimeResolution, Integer>, PageViews> pageViewsEntry : pageViewsByResolution.entrySet()) {
                LOG.log(Level.FINE, "Updating for resolution: " + pageViewsEntry.getKey() + ".");
                pageViewsEntry.getValue().updateStatistics();
            }
        }

        synchronized (_statisticsMutex) {
            _updateCount++;
        }
    }

    public class PageViewsManagerSettings {

        public int getUpdateInterval() {
            return _updateInterval;
        }

        public void setUpdateInterval(int updateInterval) {
            _updateInterval = updateInterval;
        }

    }

    public class PageViewsManagerStatistics {

        /**
         * Get all the analyzers handled by this manager and the different time resolutions they use.
         * @return A String containing a list of all the analyzers and their time resolutions.
         */
        public String getAnalyzersAndResolutions() {
            // Each entry reads as the analyzer name followed by the pair's string form in
            // parentheses, and entries of one analyzer are separated by ", ". Order follows the
            // hash maps' iteration order, not creation order.
            StringBuilder builder = new StringBuilder();
            for (Map.Entry<String, Map<Pair<TimeResolution, Integer>, PageViews>> entry : _pageViewsByAnalyzer.entrySet()) {
                String analyzerName = entry.getKey();

                String delimiter = "";

                for (Pair<TimeResolution, Integer> key : entry.getValue().keySet()) {
                    builder.append(delimiter);
                    delimiter = ", ";

                    builder.append(analyzerName + " (" + key + ")");
                }
            }

            return builder.toString();
        }

        /**
         * Sums the sizes of all inner maps. For example, an analyzer with two pairs plus one with
         * a single pair gives 3. The maps can change while the sum is being taken.
         */
        public int getTotalNumberOfTimeResolutions() {
            int result = 0;

            for (Map<Pair<TimeResolution, Integer>, PageViews> map : _pageViewsByAnalyzer.values()) {
                result += map.size();
            }

            return result;
        }

        /**
         * Number of times statistics have been updated.
         */
        public int getUpdateCount() {
            // Uses the same lock as the increment in updateAllPageViews, so the read sees the
            // latest count.
            synchronized (_statisticsMutex) {
                return _updateCount;
            }
        }
    }

}
