package com.dorvavia.cm.policy;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Collections;
import java.util.List;

/**
 * Convenience class for implementing a policy with no children.
 */
@PublicApi
public class ChildlessPolicyImplBase extends PolicyImplBase
{
    /**
     * Always empty. Matching this, every child lookup below returns null.
     */
    public List getChildPolicyNames()
    {
        return Collections.EMPTY_LIST;
    }

    public Policy getChildPolicy(String policyName)
    {
        return null;
    }
}
