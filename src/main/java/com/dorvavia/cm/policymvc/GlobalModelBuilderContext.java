/*
 * Holds the model domain and policy of the current build for
 * GlobalModelBuilder.populateGlobalModel; both references are fixed at construction and are not
 * checked for null.
 */
package com.dorvavia.cm.policymvc;

import com.dorvavia.cm.policy.Policy;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class GlobalModelBuilderContext
{
    private final PolicyModelDomain modelDomain;
    private final Policy policy;

    public GlobalModelBuilderContext(PolicyModelDomain modelDomain, Policy policy)
    {
        this.modelDomain = modelDomain;
        this.policy = policy;
    }

    public PolicyModelDomain getModelDomain()
    {
        return modelDomain;
    }

    public Policy getPolicy()
    {
        return policy;
    }
}
