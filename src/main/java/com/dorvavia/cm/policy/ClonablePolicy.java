package com.dorvavia.cm.policy;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * A policy implementing {@link ClonablePolicy} can be cloned. 
 */
@PublicApi
public interface ClonablePolicy
{    
    /**
     * Clone the policy with a new name.
     * 
     * @param name for the newly cloned policy.
     * @throws CMException
     */
    void clonePolicy(String name) throws CMException;
}
