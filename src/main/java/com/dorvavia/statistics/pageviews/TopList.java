package com.dorvavia.statistics.pageviews;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Implementation of a top list.
 *
 */
@PublicApi
public class TopList
{
    protected final static String CLASS = TopList.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);

    /**
     * Zero-length, so toArray allocates a correctly sized array on each call and sharing this
     * array exposes nothing.
     */
    private static PageViewInfo[] TOP_LIST_ARRAY_TYPE = new PageViewInfo[0];

    final int maxLength;
    /**
     * Volatile so readers see the latest list without locking. A published list is replaced, never
     * changed.
     */
    volatile List<PageViewInfo> topList;

    private final Object mutex = new Object[0];

    /**
     * Create a new top list.
     * @param maxLength the maximum length of the top list. Zero means that
     * no top list updating will be done.
     */
    public TopList(int maxLength)
    {
        this(new PageViewInfo[0], maxLength);
    }

    /**
     * Create a new top list, presetting it to the specified contents.
     */
    public TopList(PageViewInfo[] list, int maxLength)
    {
        // Copied into a new list so later changes to the array do not show. A preset list may be
        // longer than maxLength.
        this.topList = new ArrayList<PageViewInfo>(Arrays.asList(list));
        this.maxLength = maxLength;
    }

    /**
     * @return an array with the current top list.
     */
    public PageViewInfo[] getTopList()
    {
        return topList.toArray(TOP_LIST_ARRAY_TYPE);
    }

    /**
     * Checks whether the top list is full.
     *
     * @return true if the number of registered views is at least
     * as big as the max length of this top list, otherwise false.
     */
    boolean isFull()
    {
        // With maxLength 0 or less, the list always counts as full.
        return (topList.size() >= maxLength);
    }

    /**
     * Update the toplist.
     * @param newPageView the new contents of a page view.
     * @param oldPageView the old contents of that page view.
     */
    public void pageViewed(PageViewInfo newPageView, PageViewInfo oldPageView)
    {
        updateTopList(newPageView, oldPageView);
    }

    /**
     * Update the top list with a new view for given page.
     */
    void updateTopList(PageViewInfo pageInfo)
    {
        updateTopList(pageInfo, pageInfo);
    }

    /**
     * Update the top list contents.  Remove mention of the old page view,
     * and add the new number of views instead.
     * @param newPageView the new contents of a page view.
     * @param oldPageView the old contents of that page view.
     */
    synchronized void updateTopList(PageViewInfo newPageView,
                        PageViewInfo oldPageView)
    {
        if (maxLength <= 0) return;

        // Edits go to a copy, so readers of the published list never see a partly updated list.
        List<PageViewInfo> newTopList = new LinkedList<PageViewInfo>(topList);

        if (oldPageView != null)
        {
            // Removal relies on PageViewInfo equality, so the old entry must equal the stored one.
            newTopList.remove(oldPageView);
        }
        if (newPageView != null)
        {
            newTopList.add(newPageView);
        }
        Collections.sort(newTopList, PageViewInfo.COMPARATOR);

        // Only the entry sorted last is dropped. Each call adds at most one entry, so a list that
        // starts within maxLength stays within it.
        if (newTopList.size() > maxLength)
        {
            newTopList.remove(newTopList.size() - 1);
        }

        // The method is synchronized from the copy to this assignment, so two concurrent updates
        // never start from the same published list and lose one of their changes.
        synchronized (mutex)
        {
            topList = newTopList;
        }
    }
}
