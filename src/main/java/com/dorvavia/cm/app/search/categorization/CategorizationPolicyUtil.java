/*
 * Finds the CategorizationProvider for a policy, either the policy itself or its child named
 * "categorization".
 */
package com.dorvavia.cm.app.search.categorization;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Utility class for the categorization extension
 */
@PublicApi
public class CategorizationPolicyUtil
{
    public static CategorizationProvider getCategorizationProviderFromPolicy(Policy policy)
        throws CMException
    {
        
        if(policy instanceof CategorizationProvider) {
            return (CategorizationProvider)policy;
        } else {
            // A child that exists but is not a CategorizationProvider throws ClassCastException. A
            // null child yields null.
            return (CategorizationProvider)(policy.getChildPolicy("categorization"));
        }
    }
}
