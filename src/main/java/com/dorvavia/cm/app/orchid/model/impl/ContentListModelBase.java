/*
 * Turns an array of content ids, supplied by a subclass, into lists of ContentInfo objects, either
 * whole or split into pages of pageLimit ids, 20 unless changed. Paging and counting here call
 * getContentIds() again on every call, so the subclass produces the full array each time;
 * ContentListListModel overrides both to read its list directly. Each id is resolved with the
 * inherited getContentInfo, and ids that resolve to null are left out of the list.
 */
package com.dorvavia.cm.app.orchid.model.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.util.impl.ContentInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public abstract class ContentListModelBase extends CMModel implements ContentListModel
{
    private static String CLASS = ContentListModelBase.class.getName();
    private static Logger logger = Logger.getLogger(CLASS);
    private int pageLimit = 20;

    public abstract ContentId[] getContentIds();

    public ContentId[] getContentIds(int page) {
        return getContentIdPage(getContentIds(), page);
    }

    public int getTotalNoOfContentIds() {
        ContentId[] contentIds = getContentIds();
        if (contentIds != null) {
            return contentIds.length;
        }

        return 0;
    }
    
    private ContentId[] getContentIdPage(ContentId[] allIds, int page)
    {
        if (allIds == null) {
            return null;
        }

        // A list shorter than a page is returned whole for any page number, so page 3 of a 5-id
        // list still yields all 5 ids; a list of exactly pageLimit ids is paged normally.
        if (allIds.length < pageLimit) {
            return allIds;
        }

        int offset = page * pageLimit;
        // With 45 ids and a limit of 20, page 2 starts at 40 and holds min(20, 5) = 5 ids; pages
        // beyond the end clamp to an empty array.
        int resultSize = Math.max(0, Math.min(pageLimit, allIds.length-offset));
        ContentId[] pageIds = new ContentId[resultSize];
        for (int i = 0; i < resultSize; i++) {
            pageIds[i] = allIds[i+offset];
        }
        return pageIds;
    }

    public List getContentList() {
        ContentId[] ids = getContentIds();
        return fillContentIds(ids);
    }

    public List getContentList(int page) {
        ContentId[] ids = getContentIds(page);
        return fillContentIds(ids);
    }


    /**
     * A null id array gives an empty list rather than null, so callers can always iterate the
     * result.
     */
    private List fillContentIds(ContentId[] ids) {
        if (ids != null) {
            List contentList = new ArrayList(ids.length);
            if (ids != null) {
                for (int i = 0; i < ids.length; i++) {
                    ContentInfo info = getContentInfo(ids[i]);
                    if (info != null) {
                        contentList.add(info);
                    }
                }
            }
            return contentList;
        } else {
            return new ArrayList();
        }
    }

    public void setPageLimit(int pageLimit) {
        this.pageLimit = pageLimit;
    }

    public int getPageLimit() {
        return pageLimit;
    }

    /**
     * Rounds up: 41 items with a limit of 20 gives 2 full pages plus one remainder page, so 3; a
     * limit of 0 throws ArithmeticException.
     */
    public int getTotalNoOfPages(int totalNoOfItems) {
        int pages = totalNoOfItems / pageLimit;
        if (totalNoOfItems % pageLimit != 0) {
            pages++;
        }
        return pages;
    }
    
    



    /**
     * Returns a new array in which each id is rebuilt with new ContentId(...) from the matching
     * input id; null input gives null.
     */
    protected ContentId[] makeCleanContentId(ContentId[] ids) {
        if (ids == null) {
            return null;
        }

        ContentId[] newIds = new ContentId[ids.length];
        for (int i = 0; i < ids.length; i++) {
            newIds[i] = new ContentId(ids[i]);
        }
        
        return newIds;
    }
}
