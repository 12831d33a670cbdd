/*
 * Accepts content for preview. Content whose id is in the current thread's set of ids being edited
 * is accepted outright; any other content is decided by the standard front filter.
 */
package com.dorvavia.cm.app.util;

import com.dorvavia.cm.app.util.impl.PreviewUtil;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.ReadOnlyCMServer;
import com.dorvavia.cm.client.filter.ContentStateFilter;
import com.dorvavia.cm.client.filter.StandardFrontContentFilter;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

@PublicApi
public class StandardPreviewContentFilter extends StandardFrontContentFilter {
    public final static Logger logger = LogUtil.getLog();

    public StandardPreviewContentFilter() {
        // The time filter reads the thread's preview time, so time-based checks use the previewed
        // moment when one is set.
        super(new PreviewTimeStateFilter(), new ContentStateFilter());
    }

    @Override
    public boolean accept(ReadOnlyCMServer cmServer, ContentRead candidate)
            throws CMException {
        Set contentIdsInEdit = PreviewUtil.getContentIdsInEditFromThreadLocal();
        
        // A null set means no edit ids were stored for this thread. The set is matched against the
        // candidate id's getContentId() form.
        if (contentIdsInEdit != null &&
                contentIdsInEdit.contains(candidate.getContentId().getContentId())) {
            
            // Checking the level first avoids building the message string when FINE logging is
            // off.
            if(logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "accept", "Accepting " + candidate.getContentId() +
                        " since it is currently being edited in the gui");
            }
            
            return true;
        } else {
            return super.accept(cmServer, candidate);
        }
    }
}
