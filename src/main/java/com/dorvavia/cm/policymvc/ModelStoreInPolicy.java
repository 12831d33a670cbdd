/*
 * Model store backed by a policy: the policy is handed to ModelStoreInBean as its bean, with false
 * as the base constructor's second argument.
 */
package com.dorvavia.cm.policymvc;

import com.dorvavia.cm.client.CMRuntimeException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.model.ModelStoreInBean;

import java.util.logging.Logger;

public class ModelStoreInPolicy extends ModelStoreInBean
{
    protected final static String CLASS = ModelStoreInPolicy.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);

    public ModelStoreInPolicy(Policy policy) throws CMRuntimeException
    {
        super(policy, false);
    }
}
