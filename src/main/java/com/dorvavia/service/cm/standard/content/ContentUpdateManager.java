package com.dorvavia.service.cm.standard.content;

import com.dorvavia.service.cm.api.RealContentId;

/**
 * Internal. Receives the id of updated content.
 */
public interface ContentUpdateManager
{
    /**
     * Called with the latest real content id of the updated content.
     */
    void contentUpdated(RealContentId latestRealContentId);
}
