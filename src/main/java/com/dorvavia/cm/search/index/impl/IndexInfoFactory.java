/*
 * Assembles IndexInfo objects that report the latest commit time and the latest approved time in a
 * remote index. For each index it builds two separate lookup chains over the same remote search
 * service. Each chain holds a DateQueryFactory for the resolution-split time fields, a finder
 * using those queries, a whole-index finder and a LatestSearch, all wrapped in an
 * IndexedTimeProvider together with a comparable factory for the matching stored time field. Both
 * chains share the single server-time provider given at construction.
 */
package com.dorvavia.cm.search.index.impl;

import com.dorvavia.cm.search.index.search.RemoteSearchService;
import com.dorvavia.cm.search.index.search.impl.timeslicing.LatestResultFinder;
import com.dorvavia.cm.search.index.search.impl.timeslicing.LatestResultFinderWholeIndex;
import com.dorvavia.cm.search.index.search.impl.timeslicing.LatestSearch;
import com.dorvavia.cm.search.index.search.impl.timeslicing.TimeComparableFactoryImpl;
import com.dorvavia.cm.search.index.search.impl.timeslicing.TimeComparableListFactory;
import com.dorvavia.common.cache.ObjectProvider;

import java.util.Calendar;

public class IndexInfoFactory {

    /**
     * Passed unchanged to every LatestSearch this factory builds, so all of them share one source
     * of server time.
     */
    ObjectProvider<Calendar> cmServerTimeProvider;

    public IndexInfoFactory(ObjectProvider<Calendar> cmServerTimeProvider) {
        this.cmServerTimeProvider = cmServerTimeProvider;
    }

    /**
     * Each call builds new providers and nothing is cached, so two calls for the same index give
     * independent IndexInfo objects.
     */
    public IndexInfo create(String indexName, RemoteSearchService remoteSearchService) {
        IndexedTimeProvider latestCommitTimeProvider = createLatestCommitedTimeProvider(remoteSearchService);
        IndexedTimeProvider latestApprovedTimeProvider = getLatestApprovedTimeProvider(remoteSearchService);
        IndexInfo indexInfo = new IndexInfo(indexName, latestCommitTimeProvider, latestApprovedTimeProvider);
        return indexInfo;
    }

    private IndexedTimeProvider getLatestApprovedTimeProvider (RemoteSearchService remoteSearchService) {
        // Queries use the field prefix approved while the comparable factory is given
        // approvedtime; the commit chain below pairs commit with committime in the same way.
        TimeComparableListFactory approvedTimeListFactory = new TimeComparableListFactory(new TimeComparableFactoryImpl("approvedtime"));
        DateQueryFactory dateQueryFactory = new DateQueryFactory("approved");
        LatestResultFinder latestResultFinder = new LatestResultFinder(remoteSearchService, dateQueryFactory);
        LatestResultFinderWholeIndex latestResultFinderWholeIndex = new LatestResultFinderWholeIndex(remoteSearchService);
        LatestSearch latestSearch = new LatestSearch(latestResultFinder, latestResultFinderWholeIndex, cmServerTimeProvider);
        IndexedTimeProvider latestApprovedTimeProvider = new IndexedTimeProvider(latestSearch, approvedTimeListFactory);
        return latestApprovedTimeProvider;
    }

    private IndexedTimeProvider createLatestCommitedTimeProvider(RemoteSearchService remoteSearchService) {
        DateQueryFactory fieldCommitTimeDateQueryFactory = new DateQueryFactory("commit");
        LatestResultFinder latestResultFinder = new LatestResultFinder(remoteSearchService, fieldCommitTimeDateQueryFactory);
        LatestResultFinderWholeIndex latestResultFinderWholeIndex = new LatestResultFinderWholeIndex(remoteSearchService);
        LatestSearch latestSearch = new LatestSearch(latestResultFinder, latestResultFinderWholeIndex, cmServerTimeProvider);
        TimeComparableListFactory fieldCommitTimeListFactory = new TimeComparableListFactory(new TimeComparableFactoryImpl("committime"));
        IndexedTimeProvider latestCommitTimeProvider = new IndexedTimeProvider(latestSearch, fieldCommitTimeListFactory);
        return latestCommitTimeProvider;
    }

}
