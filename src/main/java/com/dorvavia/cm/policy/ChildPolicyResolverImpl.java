/*
 * Adapts a Policy to ChildPolicyResolver, turning the checked CMException from child lookup into
 * an unchecked CMRuntimeException so callers need not declare it.
 */
package com.dorvavia.cm.policy;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CMRuntimeException;

class ChildPolicyResolverImpl implements ChildPolicyResolver {
    private final Policy policy;

    public ChildPolicyResolverImpl(Policy policy) {
        this.policy = policy;
    }

    public Policy getChildPolicy(String childPolicyName) {
        try {
            return policy.getChildPolicy(childPolicyName);
        } catch (CMException e) {
            throw new CMRuntimeException(e);
        }
    }
}
