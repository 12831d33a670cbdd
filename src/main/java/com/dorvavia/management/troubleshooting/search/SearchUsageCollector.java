/*
 * Reads search statistics for one index from MBean attributes and packs them into two SearchUsage
 * records, one for the slowest request and one for the last request. Every read goes through the
 * inherited tryAttribute, keyed by the Statistics group and the index name given at construction.
 * Slowest-request values are read at FINE detail with a default passed along. Last-request values
 * go through retryAttribute, which repeats the read at INFO detail when the FINE read throws.
 */
package com.dorvavia.management.troubleshooting.search;

import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.management.DetailLevel;
import com.dorvavia.management.troubleshooting.MBeanAttributeCollector;
import com.dorvavia.management.troubleshooting.util.MBeanAttributeHelper;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SearchUsageCollector extends MBeanAttributeCollector {
    private static final Logger LOG = LogUtil.getLog();

    private static final String GROUP_STATISTICS = "Statistics";

    private final String _indexName;

    public SearchUsageCollector(String applicationName, String rmiSearchClientModuleName,
            String rmiSearchClientComponentName, String indexName) throws UnknownHostException {
        // The declared UnknownHostException can only come from building the MBeanAttributeHelper
        // for the given application, module and component.
        super(new MBeanAttributeHelper(applicationName, rmiSearchClientModuleName,
                rmiSearchClientComponentName));

        _indexName = indexName;
    }

    public List<SearchUsage> getSearchUsageList() {
        List<SearchUsage> list = new ArrayList<SearchUsage>();

        // The order is fixed: the slowest request comes first, then the last request.
        list.add(getSlowestRequestSearchUsage());
        list.add(getLastRequestSearchUsage());

        return list;
    }

    private SearchUsage getSlowestRequestSearchUsage() {
        Object slowestRequestQuery = tryAttribute("SlowestRequestQuery", null);
        // -1 is the default for numeric values. The casts below assume that any value found is a
        // Long.
        Object slowestRequestSearchTime = tryAttribute("SlowestRequestSearchTime", -1L);
        Object slowestRequestHitSize = tryAttribute("SlowestRequestHitSize", -1L);
        Object slowestRequestLimit = tryAttribute("SlowestRequestLimit", -1L);
        Object slowestRequestOffset = tryAttribute("SlowestRequestOffset", -1L);
        Object totalSearchTime = tryAttribute("TotalSuccessfulSearchTime", -1L);

        // The slowest request is always flagged successful because no success attribute is read
        // for it.
        return new SearchUsage("SlowestRequest", (String) slowestRequestQuery,
                (Long) slowestRequestSearchTime, (Long) slowestRequestHitSize, (Long) slowestRequestLimit,
                (Long) slowestRequestOffset, (Long) totalSearchTime, true);
    }

    public SearchUsage getLastRequestSearchUsage() {
        Object lastQuery = retryAttribute("LastQuery", null);
        Object lastQuerySearchTime = retryAttribute("LastSuccessfulSearchTime", -1L);
        Object lastHitSize = retryAttribute("LastHitSize", -1L);
        Object lastLimit = retryAttribute("LastLimit", -1L);
        Object lastOffset = retryAttribute("LastOffset", -1L);
        Object totalSearchTime = retryAttribute("TotalSuccessfulSearchTime", -1L);
        // The default is false, so an unreadable flag marks the last search as unsuccessful.
        Object lastQuerySuccessful = retryAttribute("LastQuerySuccessful", false);

        return new SearchUsage("LastRequest", (String) lastQuery, (Long) lastQuerySearchTime,
                (Long) lastHitSize, (Long) lastLimit, (Long) lastOffset, (Long) totalSearchTime,
                (Boolean) lastQuerySuccessful);
    }

    private Object tryAttribute(String attributeName, Object defaultValue) {
        return tryAttribute(DetailLevel.FINE, attributeName, defaultValue);
    }

    private Object tryAttribute(DetailLevel level, String attributeName, Object defaultValue) {
        return tryAttribute(level, GROUP_STATISTICS, _indexName, attributeName, defaultValue);
    }

    /**
     * Any exception from the four-argument FINE read is logged with its message, and the read is
     * repeated at INFO through the overload that takes a default.
     */
    private Object retryAttribute(String attributeName, Object defaultValue) {
        try {
            return tryAttribute(DetailLevel.FINE, GROUP_STATISTICS, _indexName, attributeName);
        } catch (Exception e) {
            LOG.log(Level.INFO, "Unable to find MBean attribute '" + attributeName
                    + "', will retry with detailInfo=INFO.\n" + e.getMessage());
            return tryAttribute(DetailLevel.INFO, attributeName, defaultValue);
        }
    }
}
