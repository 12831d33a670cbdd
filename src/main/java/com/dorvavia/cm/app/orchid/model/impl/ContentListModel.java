package com.dorvavia.cm.app.orchid.model.impl;

import com.dorvavia.orchid.model.OrchidModel;

import java.util.List;

/**
 * Paged access to ContentInfo lists built from content ids. One page limit governs every paged
 * call.
 */
public interface ContentListModel extends OrchidModel
{
    /**
     * Sets the maximum number of content objects to return.
     */
    public void setPageLimit(int limit);

    /**
     * Returns the maximu number of content objects that will be returned at a
     * time.
     */
    public int getPageLimit();

    /**
     * Returns a list of ContentInfo objects.
     */
    public List getContentList();

    /**
     * Returns a list of ContentInfo objects for the page given by 'page'.
     * Pages are 0-indexed.
     */
    public List getContentList(int page);
}
