package com.dorvavia.cm.path;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.impl.exceptions.PermissionDeniedException;
import com.dorvavia.cm.policy.ContentPolicy;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.logging.Logger;

/**
 * Determines the parent of a content is by getParentPolicy().
 *
 */
@PublicApi
public class InsertParentContentPathCreator extends AbstractContentPathCreator {
    private static final Logger logger = Logger.getLogger(InsertParentContentPathCreator.class.getName());

    /**
     * Return the parent policy of a policy or null if there is no parent. The insertParent field of the
     * client part is used (or if null, the security parent).
     */
    @Override
    public Policy getParentPolicy(ContentPolicy policy, PolicyCMServer cmServer) throws CMException {
        try {
            // The reference is read from component group "dorvavia.Parent", name "insertParentId".
            // When it is null the security parent is used instead.
            ContentId id = policy.getContentReference("dorvavia.Parent", "insertParentId");

            if (id == null) {
                logger.fine("insertParentId for policy: " + policy.getContentId() + " is null, using security parent: " + policy.getSecurityParentId());
                id = policy.getSecurityParentId();
            } else {
                logger.fine("insertParentId for policy: " + policy.getContentId() + " is " + id);
            }

            // The result is null only when both the insert parent and the security parent are
            // null.
            return id != null ? cmServer.getPolicy(id) : null;
        } catch (PermissionDeniedException e) {
            // A denied read is treated as "no parent", so the path ends at this content. Other
            // CMExceptions still propagate.
            logger.warning("PermissionDeniedException while getting parent for policy: " + policy.getContentId() + " message: " + e.getMessage());
            return null;
        }
    }
}
