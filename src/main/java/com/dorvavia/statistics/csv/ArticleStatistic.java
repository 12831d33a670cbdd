package com.dorvavia.statistics.csv;

/**
 * The page views of an article in one time period.
 */
public class ArticleStatistic {
    private final long time;
    private final int pageViews;

    /** @param time the start of the period */
    public ArticleStatistic(long time, int pageViews) {
        this.time = time;
        this.pageViews = pageViews;
    }

    public long getTime() {
        return time;
    }

    public int getPageViews() {
        return pageViews;
    }

    public String toString() {
        return time + ": " + pageViews;
    }
}
