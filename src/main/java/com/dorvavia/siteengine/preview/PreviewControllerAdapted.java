/*
 * Drops an AdaptedContentWrapper entry from the preview path only when it sits second to last,
 * keeping the final entry; paths of length 0 or 1 and other majors pass through unchanged.
 */
package com.dorvavia.siteengine.preview;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyCMServer;

/**
 * Preview controller that leaves an AdaptedContentWrapper directly above the
 * previewed content out of the preview content id path.
 */
@SuppressWarnings("serial")
public class PreviewControllerAdapted extends PreviewControllerStandard
{
    @Override
    protected ContentId[] getPreviewContentIdPath(ContentId contentId, PolicyCMServer policyCMServer) throws CMException {

        ContentId[] parentPath = super.getPreviewContentIdPath(contentId, policyCMServer);
        if (parentPath.length > 1) {
            int wrapperMajor = policyCMServer.getMajorByName("AdaptedContentWrapper");

            // For example, a path [A, W, C] whose W has the wrapper major becomes [A, C]: the
            // first length - 2 entries are copied and C goes last.
            if (parentPath[parentPath.length - 2].getMajor() == wrapperMajor) {
                ContentId[] result = new ContentId[parentPath.length - 1];

                System.arraycopy(parentPath, 0, result, 0, parentPath.length - 2);
                result[result.length - 1] = parentPath[parentPath.length - 1];

                return result;
            }
        }

        return parentPath;
    }
}
