package com.dorvavia.statistics.pageviews;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.Serializable;
import java.util.Comparator;

/**
 * The page view count of one page (content id).
 */
@PublicApi
public interface PageViewInfo extends Comparable, Serializable {

    /** Most viewed first; equal counts by id. */
    public static final Comparator<PageViewInfo> COMPARATOR = new Comparator<PageViewInfo>() {
        public int compare(PageViewInfo a, PageViewInfo b) {
            int d = b.getPageViews() - a.getPageViews();
            return d != 0 ? d : a.getId().compareTo(b.getId());
        }
    };

    public String getId();

    public int getPageViews();

    public void pageViewed();
}
