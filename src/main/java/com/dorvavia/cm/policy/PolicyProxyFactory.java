package com.dorvavia.cm.policy;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.InputTemplate;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Factory for policy proxies.
 */
@PublicApi
public interface PolicyProxyFactory
{
    /**
     * Creates a policy.
     * 
     * @param policyName The name of the policy to create
     * @param contents The Content objects to use in the policy
     * @param inputTemplate The InputTemplate to use in the policy
     * @param parent The parent of this policy
     * @param cmServer A PolicyCMServer for the server this policy resides on
     * 
     * @return A Policy object.
     */
    Policy createPolicy(
            String policyName, Content [] contents, InputTemplate inputTemplate,
            Policy parent, PolicyCMServer cmServer) throws CMException;
}
