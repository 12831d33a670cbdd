/*
 * Resolves relativePath against currentPolicy's name and fetches that child from topPolicy. A null
 * path gives null.
 */
package com.dorvavia.siteengine.util;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.model.ModelPathUtil;

public class LocalPolicyUtil {
    
    public static Policy getLocalPolicy(Policy topPolicy, Policy currentPolicy, String relativePath) throws CMException {
        String policyName = currentPolicy.getPolicyName();
        if(relativePath != null) {
            // "/" is passed as the separator and ".." as the parent step.
            String absolutePath = ModelPathUtil.getRelativePath(policyName, relativePath, "/", "..");
            return topPolicy.getChildPolicy(absolutePath);
        } else {
            return null;
        }
    }

}
