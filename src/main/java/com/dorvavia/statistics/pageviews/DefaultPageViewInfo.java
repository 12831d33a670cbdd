/*
 * Holds one id's running view count in an AtomicInteger, so concurrent pageViewed and addPageViews
 * calls from several threads each land without lost increments. Records order by descending count
 * with ties broken by id. Equality needs both id and count to match, while the hash uses the id
 * alone.
 */
package com.dorvavia.statistics.pageviews;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.concurrent.atomic.AtomicInteger;

@PublicApi
public class DefaultPageViewInfo implements PageViewInfo
{
    final String id;
    /**
     * The reference is final, so one counter object serves for the record's whole lifetime and
     * only its value changes.
     */
    final AtomicInteger pageViews;

    public DefaultPageViewInfo(String id)
    {
        this(id, 0);
    }

    public DefaultPageViewInfo(String id, int pageViews)
    {
        this.id = id;
        this.pageViews = new AtomicInteger(pageViews);
    }

    @Override
    public void pageViewed()
    {
        addPageViews(1);
    }

    @Override
    public String toString()
    {
        return id + " (" + pageViews + " views)";
    }

    @Override
    public String getId()
    {
        return id;
    }

    @Override
    public int getPageViews()
    {
        return pageViews.get();
    }

    void setPageViews(int newValue)
    {
        pageViews.set(newValue);
    }

    public void addPageViews(int addPageViews)
    {
        // A negative argument lowers the count; no bound is checked.
        pageViews.addAndGet(addPageViews);
    }

    // Inverts the number comparison because larger numbers should be sorted first.
    @Override
    public int compareTo(Object o)
    {
        // With this record at 5 views and o at 8, the result is 3, so this record sorts after o.
        int result = ((PageViewInfo)o).getPageViews() - getPageViews();
        if (result == 0) {
            // The tie-break compares the other id against this one, so ids with equal counts also
            // run descending: "b" sorts before "a". Here the argument must be a
            // DefaultPageViewInfo, while the count step accepts any PageViewInfo.
            result = ((DefaultPageViewInfo)o).getId().compareTo(getId());
        }
        return result;
    }

    /**
     * Equal when both id and number of page views are equal.
     */
    @Override
    public boolean equals(Object obj)
    {
        return (obj instanceof PageViewInfo) &&
               ((PageViewInfo)obj).getId().equals(getId()) &&
               ((PageViewInfo)obj).getPageViews() == getPageViews();
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 7;
        // Hashing only the id keeps equal records' hashes equal, since equal records share an id,
        // and keeps the hash fixed as the count changes. A null id hashes as 0.
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }
}
