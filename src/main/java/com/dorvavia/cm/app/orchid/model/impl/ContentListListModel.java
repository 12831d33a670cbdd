/*
 * Exposes the entries of a ContentList as content ids, either all at once or one page at a time,
 * which the base class then turns into ContentInfo lists. The list must be set through
 * setInternalContentList before any getter runs; until then each getter hits a null list, logs the
 * exception and returns null or -1. Each id is the referred id of the reference at the same
 * position in the list.
 */
package com.dorvavia.cm.app.orchid.model.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.collections.ContentList;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ContentListListModel extends ContentListModelBase
{
    private static String CLASS = ContentListListModel.class.getName();
    private static Logger logger = Logger.getLogger(CLASS);

    private ContentList contentList = null;



    public void setInternalContentList(ContentList contentList) {
        this.contentList = contentList;
    }

    public ContentList getInternalContentList() {
        return contentList;        
    }

    public ContentId[] getContentIds()
    {
        try {
            // Any exception while reading the list is logged and turns the whole result into null,
            // never a partial array.
            int size = contentList.size();
            ContentId[] ids = new ContentId[size];
            for (int i = 0; i < size; i++) {
                ContentReference ref = contentList.getEntry(i);
                ContentId id = ref.getReferredContentId();
                ids[i] = id;
            }
            return ids;
        } catch (Exception e) {
            logger.logp(Level.SEVERE, CLASS, "getContentIds", "Could not fetch content ids from server", e);
        }
        return null;
    }

    @Override
    public ContentId[] getContentIds(int page)
    {
        try {
            int pageLimit = getPageLimit();
            // When the list is shorter than one page, the page number is ignored and all ids are
            // returned, the same rule as the base class paging.
            if (contentList.size() < pageLimit) {
                return getContentIds();
            }

            int offset = page * pageLimit;
            // With 45 entries and a limit of 20, page 2 gives offset 40 and size min(20, 5) = 5; a
            // page past the end gives a negative remainder that is clamped to an empty array.
            int resultSize = Math.max(0, Math.min(pageLimit, contentList.size()-offset));
            ContentId[] pageIds = new ContentId[resultSize];
            for (int i = 0; i < resultSize; i++) {
                ContentReference ref = contentList.getEntry(i+offset);
                ContentId id = ref.getReferredContentId();
                pageIds[i] = id;
            }
            return pageIds;
        } catch (Exception e) {
            logger.logp(Level.SEVERE, CLASS, "getContentIds", "Could not fetch content ids from server", e);
        }
        return null;
    }

    public int getTotalNoOfContentIds() {
        try {
            return contentList.size();
        } catch (Exception e) {
            logger.logp(Level.SEVERE, CLASS, "getTotalNoOfContentIds", "Could not get content list size", e);
        }

        // -1 marks a failed size read, whereas the base class reports 0 when it has no ids.
        return -1;
    }
}
