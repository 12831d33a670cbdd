/*
 * Decides whether making one content the security parent of another would create a cycle, by
 * walking up the security-parent chain from the proposed parent. The walk returns false at the
 * stop id or the system root. It returns true when it meets the current content or revisits an id.
 * Each step reads one content from the CM server.
 */
package com.dorvavia.cm.app.util.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.util.PolicyCMServerVersionUtil;
import com.dorvavia.cm.app.util.SystemIds;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.policy.PolicyCMServer;

import java.util.HashMap;
import java.util.Map;

public class SecurityParentLoopChecker {
    /**
     * Do not instantiate.
     */
    private SecurityParentLoopChecker() {
    }

    public static boolean checkSecurityParentLoop(PolicyCMServer cmServer,
            ContentId potentialSecurityParentId, ContentId currentContentId)
            throws CMException {
        // Uses the root as the stop id, so the walk ends only at the root or at a loop.
        return checkSecurityParentLoop(cmServer, SystemIds.ROOT, potentialSecurityParentId, currentContentId);
    }

    public static boolean checkSecurityParentLoop(PolicyCMServer cmServer,
            ContentId stopId, ContentId potentialSecurityParentId,
            ContentId currentContentId) throws CMException {
        return checkSecurityParentLoop(cmServer, stopId, potentialSecurityParentId, currentContentId, new HashMap());
    }

    protected static boolean checkSecurityParentLoop(PolicyCMServer cmServer,
            ContentId stopId, ContentId potentialSecurityParentId,
            ContentId currentContentId, Map securityParents) throws CMException
    {
        // A null parent means the chain ended before reaching the stop id or the root, which is
        // treated as an error rather than as no loop.
        if (potentialSecurityParentId == null) {
            throw new CMException("Security parent chain is broken!");
        }

        // The stop check runs before the visited and current checks, so a stop id equal to
        // currentContentId reports no loop.
        if (cmServer.synonymousIdsIgnoreVersion(potentialSecurityParentId,
                stopId))
        {
            return false;
        }

        if(cmServer.synonymousIdsIgnoreVersion(potentialSecurityParentId, SystemIds.ROOT)) {
        	return false; // reached the root without a loop
        }

        // Catches cycles that do not pass through the current content, such as P, Q, P, which
        // would otherwise recurse without end.
        if (securityParents.containsKey(potentialSecurityParentId)) {
        	return true;
        }

        // Example: current C, proposed parent P, P's parent Q, Q's parent C. The walk records P
        // and Q, then meets C and returns true.
        if (cmServer.synonymousIdsIgnoreVersion(potentialSecurityParentId,
                currentContentId)) {
            return true;
        }

        securityParents.put(potentialSecurityParentId, potentialSecurityParentId);

        ContentRead potentialSecurityParent = PolicyCMServerVersionUtil.getContent(
                cmServer, potentialSecurityParentId);

        // recursively check security parents
        return checkSecurityParentLoop(cmServer, stopId, potentialSecurityParent.getSecurityParentId(),
                currentContentId, securityParents);
    }

}
