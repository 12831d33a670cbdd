package com.dorvavia.statistics.pageviews;

import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * PageViews are identified by analyzer name and time resolution. The overloads differ only in the
 * intervalExtension argument. createPageViews throws PageViewsAlreadyExistsException for an
 * existing pair. updatePageViewsLocally only counts local views.
 */
@PublicApi
public interface PageViewsManager {
    /**
     * Gets the PageViews for an analyzer, which contains page views statistics.
     * 
     * @param analyzerName
     *            the name of the analyzer that the PageViews values come from. See
     *            {@link #updatePageViewsLocally(String, String, String)}.
     * @param resolution
     *            an enum denoting wanted time resolution, in effect in what time interval page views
     *            should be counted.
     * @return instance of page views.
     */
    public abstract PageViews getPageViews(String analyzerName,
            TimeResolution resolution, boolean fetchPageViews);

    /**
     * Gets the PageViews for an analyzer, which contains page views statistics.
     * 
     * @param analyzerName
     *            the name of the analyzer that the PageViews values come from. See
     *            {@link #updatePageViewsLocally(String, String, String)}.
     * @param resolution
     *            an enum denoting wanted time resolution, in effect in what time interval page views
     *            should be counted.
     * @param intervalExtension
     *            how far the interval for which the page views are counted is extended relative
     *            to the resolution.
     * @return instance of page views.
     */
    public abstract PageViews getPageViews(String analyzerName,
            TimeResolution resolution, int intervalExtension,
            boolean fetchPageViews);

    /**
     * Creates a PageViews bound to an analyzer with name analyzerName and the wanted 
     * timeResolution. If PageViews already exists for analyzerName with timeResolution, 
     * a PageViewsAlreadyExistsException should be thrown.
     * 
     * @param analyzerName
     *            the name of the analyzer that the PageViews values come from. See
     *            {@link #updatePageViewsLocally(String, String, String)}.
     * @param resolution
     *            an enum denoting wanted time resolution, in effect in what time interval page views
     *            should be counted.
     */
    public abstract void createPageViews(String analyzerName,
            TimeResolution resolution) throws PageViewsAlreadyExistsException;

    /**
     * Creates a PageViews bound to an analyzer with name analyzerName and the wanted 
     * timeResolution. If PageViews already exists for analyzerName with timeResolution, 
     * a PageViewsAlreadyExistsException should be thrown.
     * 
     * @param analyzerName
     *            the name of the analyzer that the PageViews values come from. See
     *            {@link #updatePageViewsLocally(String, String, String)}.
     * @param resolution
     *            an enum denoting wanted time resolution, in effect in what time interval page views
     *            should be counted.
     * @param intervalExtension
     *            how far the interval for which the page views are counted is extended relative
     *            to the resolution.
     */
    public abstract void createPageViews(String analyzerName,
            TimeResolution resolution, int intervalExtension)
            throws PageViewsAlreadyExistsException;

    /**
     * Notifies the PageViews that a page with the full path <code>path</code> containing an item with id <code>id</code>
     * has been viewed by a user.
     * 
     * @param analyzerName
     *            the name of the PageViews instance that the page view will result in an update of. This name
     *            is typically the same name that is used to fetch the page view statistics.
     *            This method should <i>not</i> cause the statistics to be updated remotely; it is only about counting 
     *            up the number of <i>local</i> page views.
     * @param path
     *            the path of this id, forming a hierarchy of sub path, each path component separated by "/".
     *            This path will be attributed a page view too. Path can look like:
     *            <code>/web/sport/hockey/league/result</code>.
     */
    public abstract void updatePageViewsLocally(String analyzerName,
            String path, String id);

}
