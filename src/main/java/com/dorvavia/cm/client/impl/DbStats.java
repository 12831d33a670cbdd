/*
 * Publishes CM database statistics as JMX attributes from a string map filled by repeated calls to
 * CMService.getDbDataStats with an increasing statement index. ensureStatisticsUpToDate rebuilds
 * the map when forced through refresh, which DbStatsControl calls, or when shouldUpdate reports a
 * new day between hours 2 and 4. The getters never trigger an update: they read whatever map the
 * last update installed and report "N/A" until there is one. Each getter parses its value through
 * getIntegerValue, so an attribute is either an Integer or the default.
 */
package com.dorvavia.cm.client.impl;

import com.dorvavia.common.lang.TimeUtil;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.ejb.cm.CMService;
import com.dorvavia.management.ServiceControl;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Retrieves statistics for the CM database schema. The statistics are
 * refreshed once a night or on demand.
 */
public class DbStats implements DbStatsMBean
{
    private final static Logger LOG = LogUtil.getLog();

    /**
     * Source of the statistics and of the fallback statement index used when a query is slow or
     * fails.
     */
    private final CMService _cmService;

    /**
     * Checked before each update; no query is attempted while it reports the service as
     * disconnected.
     */
    private final ServiceControl _cmServiceControl;

    /**
     * Null until the first update, and then replaced as a whole in ensureStatisticsUpToDate
     * instead of being changed entry by entry.
     */
    private Map<String, String> _dbStats = null;

    /**
     * Zero until the first update; DbStatsControl shows that case as "N/A", and shouldUpdate
     * compares the current day against it.
     */
    private long _lastUpdate;

    /**
     * In seconds; ensureStatisticsUpToDate multiplies it by 1000 before comparing it with the
     * measured duration in milliseconds.
     */
    private int _maximumQueryTime = 15;

    public DbStats(CMService cmService, ServiceControl cmServiceControl)
    {
        _cmService = cmService;
        _cmServiceControl = cmServiceControl;
    }

    /**
     * Method for the JMX control MBean. Refresh the info, ignoring where we are
     * in the 24 hour window.
     */
    boolean refresh()
    {
        // Passing true skips the time-window check, so only the connection state can stop the
        // update.
        return ensureStatisticsUpToDate(true);
    }

    /**
     * Sets the maximum query time in seconds. When a statement takes longer,
     * the update continues with the statement resolved by
     * <code>resolveNextDbDataStatStatement</code>.
     */
    void setMaximumQueryTime(int maximumSeconds)
    {
        // Takes effect from the next statement run, since the limit is read again on each loop
        // pass.
        _maximumQueryTime = maximumSeconds;
    }

    int getMaximumQueryTime()
    {
        return _maximumQueryTime;
    }

    long getLastUpdateTime()
    {
        return _lastUpdate;
    }

    /**
     * Returns a value from the DB stats map. This never updates the map, that
     * should be done with <code>ensureStatisticsUpToDate()</code>.
     * 
     * @return value or null if it does not exist or if there is no map yet
     */
    private String getValue(String key)
    {
        String value = null;

        if (_dbStats != null) {
            value = _dbStats.get(key);
        }

        return value;
    }

    /**
     * Returns true if the info has been updated.
     * 
     * @param force
     *            pass true to force an update
     */
    private synchronized boolean ensureStatisticsUpToDate(boolean force)
    {
        // shouldUpdate is evaluated only when not forced, because of the short-circuit or.
        boolean shouldUpdate = force || shouldUpdate();
        if (shouldUpdate
                && _cmServiceControl.isConnected()) {
            /*
             * Exceptions from resolveNextDbDataStatStatement are not thrown to
             * the caller; they are logged and the statistics collected so far
             * are kept.
             */
            LOG.info("Got indication that statistics data should be updated. Updating now.");
            // A fresh map per update, so entries from earlier runs do not survive into the new
            // result.
            Map<String, String> dbStats = new HashMap<String, String>();
            int index = 0;
            Map<String, String> statistics = null;

            try {
                // Each pass runs one statement by index. The loop ends when a call returns null or
                // when the resolver hands back a negative index.
                do {
                    long startTime = System.currentTimeMillis();
                    try {
                        statistics = _cmService.getDbDataStats(index);
                        long duration = System.currentTimeMillis() - startTime;
                        if (statistics != null)
                            dbStats.putAll(statistics);

                        // With the default of 15, the limit is 15000 ms: a call taking 20000 ms
                        // moves on to the index chosen by resolveNextDbDataStatStatement, while a
                        // faster one just moves to index + 1.
                        if (duration > (getMaximumQueryTime() * 1000)) {
                            index = _cmService
                                    .resolveNextDbDataStatStatement(index);
                        } else {
                            index++;
                        }
                    } catch (Exception e) {
                        // A failed call keeps statistics from the previous pass for the loop test.
                        // A failure on index 0 leaves it null, which ends the loop with an empty
                        // map.
                        index = _cmService
                                .resolveNextDbDataStatStatement(index);
                    }
                } while (statistics != null && index >= 0);

                // Returns true even when some statements were skipped for being slow or failing.
                return true;
            } catch (Exception e) {
                // Reached when resolveNextDbDataStatStatement itself throws; the method then
                // returns false, but the finally block still runs.
                LOG.warning("Could not resolveNextDbDataStatStatement.");
            } finally {
                // Runs on both paths, so results gathered before a failure are still published and
                // the update time is stamped.
                _dbStats = dbStats;
                _lastUpdate = System.currentTimeMillis();
            }
        } else if (shouldUpdate) {
            // An update was due or forced, but the map and update time stay as they are and false
            // is returned.
            LOG.warning("Did not update db stats data since cm service is disconnected.");
        }

        return false;
    }

    /**
     * Returns true if the hour of day is between 2 and 4 inclusive and the
     * last update was made on an earlier day.
     */
    private boolean shouldUpdate()
    {
        Calendar now = TimeUtil.getPlatformDefaultCalendar();
        // Hours 2, 3 and 4 qualify, since the test is strictly greater than 1 and less than 5.
        boolean midleOfNight = now.get(Calendar.HOUR_OF_DAY) > 1
                && now.get(Calendar.HOUR_OF_DAY) < 5;
        // Cloned from now so the last-update calendar uses the same platform calendar settings
        // before being moved to _lastUpdate.
        Calendar lastUpdateCal = (Calendar) now.clone();

        lastUpdateCal.setTime(new Date(_lastUpdate));

        // The year test covers a year change: today being day 5 while the last update was day 360
        // of the previous year still counts as a new day. A _lastUpdate of zero always counts as
        // an earlier day.
        boolean isNextDay = ((now.get(Calendar.DAY_OF_YEAR) > lastUpdateCal
                .get(Calendar.DAY_OF_YEAR)) || (now.get(Calendar.YEAR) > lastUpdateCal
                .get(Calendar.YEAR)));

        if (midleOfNight && isNextDay) {
            return true;
        }

        return false;
    }

    public Object getContentVersionCount()
    {
        // Each attribute getter reads one map key and returns "N/A" when that key is missing, is
        // not an int, or no update has run yet.
        return getIntegerValue("contentVersionCount", "N/A");
    }

    public Object getContentCount()
    {
        return getIntegerValue("contentCount", "N/A");
    }

    public Object getFileVersionCount()
    {
        return getIntegerValue("fileVersionCount", "N/A");
    }

    public Object getContentRefVersionCount()
    {
        // Keys must match the map keys returned by the service exactly; several, like this one and
        // "externalidCount", use different casing from their getter names.
        return getIntegerValue("contentrefVersionCount", "N/A");
    }

    public Object getAclCount()
    {
        return getIntegerValue("aclCount", "N/A");
    }

    public Object getGroupCount()
    {
        return getIntegerValue("groupCount", "N/A");
    }

    public Object getExternalIdCount()
    {
        return getIntegerValue("externalidCount", "N/A");
    }

    public Object getDepartmentCount()
    {
        return getIntegerValue("departmentCount", "N/A");
    }

    public Object getDepartmentVersionCount()
    {
        return getIntegerValue("departmentVersionCount", "N/A");
    }

    public Object getFileVersionCountByDepartment()
    {
        return getIntegerValue("fileVersionCountByDepartment", "N/A");
    }

    public Object getContentRefVersionCountByDepartment()
    {
        return getIntegerValue("contentrefVersionCountByDepartment", "N/A");
    }

    public Object getComponentVersionCountByDepartment()
    {
        return getIntegerValue("componentVersionCountByDepartment", "N/A");
    }

    public Object getLayoutElementCount()
    {
        return getIntegerValue("layoutElementCount", "N/A");
    }

    public Object getLayoutElementVersionCount()
    {
        return getIntegerValue("layoutElementVersionCount", "N/A");
    }

    public Object getFileVersionCountByLayoutElement()
    {
        return getIntegerValue("fileVersionCountByLayoutElement", "N/A");
    }

    public Object getContentRefVersionCountByLayoutElement()
    {
        return getIntegerValue("contentrefVersionCountByLayoutElement", "N/A");
    }

    public Object getComponentVersionCountByLayoutElement()
    {
        return getIntegerValue("componentVersionCountByLayoutElement", "N/A");
    }

    public Object getUserCount()
    {
        return getIntegerValue("userCount", "N/A");
    }

    public Object getUserVersionCount()
    {
        return getIntegerValue("userVersionCount", "N/A");
    }

    public Object getReferenceMetaDataCount()
    {
        return getIntegerValue("referenceMetaDataCount", "N/A");
    }

    public Object getReferenceMetaDataVersionCount()
    {
        return getIntegerValue("referenceMetaDataVersionCount", "N/A");
    }

    public Object getFileVersionCountByReferenceMetaData()
    {
        return getIntegerValue("fileVersionCountByReferenceMetaData", "N/A");
    }

    public Object getContentRefVersionCountByReferenceMetaData()
    {
        return getIntegerValue("contentrefVersionCountByReferenceMetaData", "N/A");
    }

    public Object getComponentVersionCountByReferenceMetaData()
    {
        return getIntegerValue("componentVersionCountByReferenceMetaData", "N/A");
    }

    public Object getArticleCount()
    {
        return getIntegerValue("articleCount", "N/A");
    }

    public Object getArticleVersionCount()
    {
        return getIntegerValue("articleVersionCount", "N/A");
    }

    public Object getFileVersionCountByArticle()
    {
        return getIntegerValue("fileVersionCountByArticle", "N/A");
    }

    public Object getContentRefVersionCountByArticle()
    {
        return getIntegerValue("contentrefVersionCountByArticle", "N/A");
    }

    public Object getComponentVersionCountByArticle()
    {
        return getIntegerValue("componentVersionCountByArticle", "N/A");
    }

    public Object getCommunityCount()
    {
        return getIntegerValue("communityCount", "N/A");
    }

    public Object getCommunityVersionCount()
    {
        return getIntegerValue("communityVersionCount", "N/A");
    }

    public Object getFileVersionCountByCommunity()
    {
        return getIntegerValue("fileVersionCountByCommunity", "N/A");
    }

    public Object getContentRefVersionCountByCommunity()
    {
        return getIntegerValue("contentrefVersionCountByCommunity", "N/A");
    }

    public Object getComponentVersionCountByCommunity()
    {
        return getIntegerValue("componentVersionCountByCommunity", "N/A");
    }

    public Object getEventCount()
    {
        return getIntegerValue("eventCount", "N/A");
    }

    public Object getEventQueueCount()
    {
        return getIntegerValue("eventQueueCount", "N/A");
    }

    public Object getIdCounterAclId()
    {
        return getIntegerValue("idCounterAclId", "N/A");
    }

    public Object getIdCounterAttributeId()
    {
        return getIntegerValue("idCounterAttributeId", "N/A");
    }

    public Object getIdCounterGroupId()
    {
        return getIntegerValue("idCounterGroupId", "N/A");
    }

    public Object getIdCounterTagId()
    {
        return getIntegerValue("idCounterTagId", "N/A");
    }

    public Object getIdCounterEventInfoId()
    {
        return getIntegerValue("idCounterEventInfoId", "N/A");
    }

    public Object getComponentVersionCount()
    {
        return getIntegerValue("componentVersionCount", "N/A");
    }

    public Object getFileReferrerCount()
    {
        return getIntegerValue("fileReferrerCount", "N/A");
    }

    public Object getFileVersionCountByLatestCommittedContent()
    {
        return getIntegerValue("fileVersionCountByLatestCommittedContent", "N/A");
    }

    /**
     * For "42" this returns the Integer 42. A missing key, a non-number such as "abc", or a value
     * beyond the int range returns defaultValue, because the parse exception is caught.
     */
    private Object getIntegerValue(String key, Object defaultValue)
    {
        String value = getValue(key);

        if (value == null) {
            return defaultValue;
        } else {
            try {
                return Integer.valueOf(value);
            } catch (Exception e) {
                return defaultValue;
            }
        }
    }
}
