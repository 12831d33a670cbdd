/*
 * Relates a content item to the alias content that has the same minor number under the major
 * registered as "AdaptedContentWrapper", so the indexer can pick up that alias as well. The
 * symbolic id is translated through the CM server. A failed translation is logged and returns
 * NOTHING instead of an error.
 */
package com.dorvavia.indexer.adapter;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentOperationFailedException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.indexer.config.Relater;

public class IndexAdaptedContentWrapper implements Relater {
    @Override
    public VersionedContentId[] getRelated(Policy policy) throws CMException {
        // This lookup sits outside the try, so a CMException here reaches the caller instead of
        // being treated as "no alias".
        int wrapperMajor = policy.getCMServer().getMajorByName("AdaptedContentWrapper");

        try {
            VersionedContentId aliasId = policy.getCMServer().translateSymbolicContentId(
                    new ContentId(wrapperMajor, policy.getContentId().getMinor()));

            return new VersionedContentId[] { aliasId };
        } catch (ContentOperationFailedException e) {
            LogUtil.getLog().warning("No alias content found for " + policy.getContentId());

            return NOTHING;
        }
    }
}
