/*
 * Builds a new list of the references whose referred content exists, in their original order.
 */
package com.dorvavia.cm.path.impl.archiver;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.common.logging.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Logger;

public class ContentListFilter {
    private final PolicyCMServer cmServer;
    private Logger LOG = LogUtil.getLog();

    public ContentListFilter(PolicyCMServer cmServer) {
        this.cmServer = cmServer;
    }
    
    @SuppressWarnings("unchecked")
    public List filterContentList(ContentList contentList) throws CMException {
        // A fresh list is returned, so the sorter can reorder it in place.
        List result = new ArrayList();

        ListIterator contents = contentList.getListIterator();
        while (contents.hasNext()) {
            ContentReference contentRef = (ContentReference) contents.next();
            // A null referred id drops the reference without a server call.
            ContentId referredContentId = contentRef.getReferredContentId();
            try {
                // Keep only references whose referred content exists
                if (referredContentId != null && cmServer.contentExists(new VersionedContentId(referredContentId, -7))) {
                    result.add(contentRef);
                }
            } catch (CMException e) {
                LOG.warning("Exception looking up content " + referredContentId);
                // One failed lookup is logged with its id and ends the whole filter, and no
                // partial list is returned; ContentListArchiver then aborts both new versions.
                throw e;
            }
        }
        return result;
    }
}
