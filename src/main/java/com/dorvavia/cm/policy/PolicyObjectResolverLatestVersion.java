/*
 * Resolves content ids to policies as the parent resolver does, but fetches each one through
 * PolicyCMServerVersionUtil instead of asking the server directly. Strings still go through the
 * inherited parsing, which ends in this override, and a failed lookup is logged and yields null.
 */
package com.dorvavia.cm.policy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.util.PolicyCMServerVersionUtil;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.common.logging.LogUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class PolicyObjectResolverLatestVersion
        extends PolicyObjectResolver {

    private static Logger logger = LogUtil.getLog();

    public PolicyObjectResolverLatestVersion(PolicyCMServer cmServer)
    {
        super(cmServer);
    }
    
    @Override
    public Object get(ContentId contentId) {
        try {
            return PolicyCMServerVersionUtil.getPolicy(getCmServer(), contentId);
        } catch (CMException e) {
            logger.log(Level.WARNING, "Failed to get object with contentId " + contentId, e);
            return null;
        }
    }
}
