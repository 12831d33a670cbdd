/*
 * Counts views in memory per path and id, crediting each view to every prefix of its path as well
 * as to the full path, and keeps one top list per path. Two concurrent maps keyed by path hold the
 * per-id records and the top lists. getOrCreate fills both maps on first use, so even read-only
 * lookups such as getPageViews create empty entries. The statistics update is a no-op because
 * counts and top lists change as each view arrives.
 */
package com.dorvavia.statistics.pageviews;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

@PublicApi
public class DefaultPageViews implements PageViews
{
    private static final Logger logger = Logger.getLogger(DefaultPageViews.class.getName());

    // Mapping of topLists on key path
    ConcurrentMap<String, com.dorvavia.statistics.pageviews.TopList> topListsByPath = new ConcurrentHashMap<String, com.dorvavia.statistics.pageviews.TopList>();

    // Mapping of pageView records on path
    // Each path has a map of key -> pageviews mapping itself.
    ConcurrentMap<String, ConcurrentMap<String, PageViewInfo>> pageViewsByPath = new ConcurrentHashMap<String, ConcurrentMap<String, PageViewInfo>>();

    private static final String NULL_OBJECT = "";

    private final Object _mutex = new Object[0];

    private int topListLength = 10;

    public Iterator getPaths() {
        return pageViewsByPath.keySet().iterator();
    }

    /**
     * Gets the number of page views of id at path.
     */
    @Override
    public int getPageViews(String path, String id) {
        // The lookup creates the path map and a zero-count record if they are absent, so querying
        // an unseen id leaves an entry behind.
        PageViewInfo result = getPageViewInfo(path, id);

        return result == null ? 0 : result.getPageViews();
    }

    @Override
    public void pageViewed(String path, String id) {
        if (logger.isLoggable(Level.FINER)) {
            logger.log(Level.FINER, "Page " + id + " at " + path + " viewed.");
        }

        if (path != null) {
            // Tokenizing on "/" skips empty components, so "/web//sport/" yields "web" and
            // "sport", and the keys credited are "/", "/web" and "/web/sport".
            StringTokenizer pathComponents = new StringTokenizer(path, "/");
            StringBuffer pathPortion = new StringBuffer();

            // The root is credited before any component, so every non-null path adds one view at
            // "/", even when it has no components.
            pageViewedSpecificPath("/", id);

            while (pathComponents.hasMoreTokens()) {
                String component = pathComponents.nextToken();

                pathPortion.append("/");
                pathPortion.append(component);
                pageViewedSpecificPath(pathPortion.toString(), id);
            }
        } else {
            // A null path is counted once, under the key that getOrCreate substitutes for null.
            pageViewedSpecificPath(path, id);
        }
    }

    void pageViewedSpecificPath(final String path, final String id) {
        PageViewInfo pageView = getPageViewInfo(path, id);
        // The shared record is incremented first, so the top list receives the updated count.
        pageView.pageViewed();

        TopList topList = getTopList(path);
        topList.updateTopList(pageView);
    }

    @Override
    public TopList getTopList(final String path) {
        return getOrCreate(path, topListCreator, topListsByPath);
    }

    @Override
    public PageViewInfo getPageViewInfo(final String path, final String id) {
        return getOrCreate(
                id,
                new ValueFactory<PageViewInfo>() {
                    @Override
                    public DefaultPageViewInfo create() {
                        return new DefaultPageViewInfo(id);
                    }
                },
                getPathPageViews(path));
    }

    ConcurrentMap<String, PageViewInfo> getPathPageViews(String path) {
    	return getOrCreate(path, pageViewsCreator, pageViewsByPath);
    }

	private com.dorvavia.statistics.pageviews.DefaultPageViews.ValueFactory<ConcurrentMap<String, PageViewInfo>> pageViewsCreator = new com.dorvavia.statistics.pageviews.DefaultPageViews.ValueFactory<ConcurrentMap<String, PageViewInfo>>() {
        @Override
        public ConcurrentMap<String, PageViewInfo> create() {
        	return new ConcurrentHashMap<String, PageViewInfo>();
        }
    };
    

    private com.dorvavia.statistics.pageviews.DefaultPageViews.ValueFactory<TopList> topListCreator = new com.dorvavia.statistics.pageviews.DefaultPageViews.ValueFactory<TopList>() {
        @Override
        public TopList create() {
        	// topListLength is read when a path's list is first created, so setTopListLength
        	// affects only paths that have no top list yet.
        	return new TopList( topListLength );
        }
    } ;

    private interface ValueFactory<T> {
        T create();
    }

    /**
     * The common case is served by a plain get. When two threads race, putIfAbsent decides which
     * value is stored and both callers return it. The loser's freshly created value is dropped, so
     * a factory may run more than once per key and must have no side effects.
     */
    private static <V> V getOrCreate(final String inputKey, ValueFactory<V> factory, ConcurrentMap<String, V> map) {
        String key = inputKey;

        if (key == null) {
            // ConcurrentHashMap rejects null keys, so a null key is stored under the NULL_OBJECT
            // constant instead.
            key = NULL_OBJECT;
        }

        V value = map.get(key);

        if (value == null) {
        	value = factory.create();

        	V previousValue = map.putIfAbsent(key, value);
        	if (previousValue != null) {
        		value = previousValue;
        	}
        }

        return value;
    }

    /**
     * Replace all pageviews and toplists in this instance with the ones in
     * newPageViews. This method does _not_ copy the pageviews into the
     * existing ones, it replaces them.
     */
    protected void setPageViews(DefaultPageViews newPageViews) {
        synchronized (_mutex) {
            // Both maps are taken by reference, so afterwards this instance and newPageViews read
            // and write the same records and top lists.
            this.pageViewsByPath = newPageViews.pageViewsByPath;
            this.topListsByPath = newPageViews.topListsByPath;
        }
    }

    /**
     * Sets the length of the toplists that are created by this page views instance.
     */
    public void setTopListLength(int length) {
        this.topListLength = length;
    }

    /**
     * Gets the maximum length of the toplists that are configured by this instance.
     */
    public int getTopListLength() {
        return this.topListLength;
    }

	@Override
	public boolean statisticsAvailable() {
		// There is no separate statistics pass, because counts are updated as views arrive; the
		// same holds for the empty updateStatistics.
		return false;
	}

	@Override
	public void updateStatistics() {
	}
}
