/*
 * Supplies the content id referred to by the first entry of a content list fetched from the
 * wrapped provider. Returns null when the list is empty or fetching it throws CMException, which
 * is logged as a warning.
 */
package com.dorvavia.cm.policy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.collections.ContentListProvider;
import com.dorvavia.common.logging.LogUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An implementation of a {@link ContentIdProvider} which returns the first
 * ContentId found in a {@link ContentListProvider}.
 * 
 */
public class ContentIdProviderFirstContentInList
        implements ContentIdProvider
{
    private static Logger LOG = LogUtil.getLog();

    private final ContentListProvider contentListProvider;

    public ContentIdProviderFirstContentInList(
            ContentListProvider contentListProvider) 
    {
        this.contentListProvider = contentListProvider;
    }

    /**
     * The list is fetched anew on each call, so the result follows later changes to it.
     */
    public ContentId getContentId()    
    {
        ContentId firstInListId = null;
        
        try {
            ContentList contentList = contentListProvider.getContentList();

            if (contentList.size() > 0) {
                ContentReference entry = contentList.getEntry(0);
                firstInListId = entry.getReferredContentId();
            }
        } catch (CMException e) {
            // The failure is logged and swallowed, so callers get the same null as for an empty
            // list.
            LOG.log(Level.WARNING, "Unable to get content list.", e);
        }
        
        return firstInListId;
    }
}
