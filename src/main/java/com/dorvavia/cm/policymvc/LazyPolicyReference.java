/*
 * Holds a policy through a weak reference, together with what is needed to fetch it again: the
 * server, the content id and, for a child policy, its name. getPolicy returns the held instance
 * while it is still reachable, and otherwise reloads it, so callers may get a different instance
 * from the one passed in.
 */
package com.dorvavia.cm.policymvc;

import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;

import java.lang.ref.WeakReference;

public class LazyPolicyReference
{
    VersionedContentId _contentId;
    PolicyCMServer _cmServer;
    WeakReference _policyRef;
    String _policyName;

    public LazyPolicyReference(Policy policy) throws CMException
    {
        _cmServer = policy.getCMServer();
        _contentId = policy.getContentId();
        _policyRef = new WeakReference(policy);
        // Only a policy with a parent records its name, so a top-level policy is reloaded by
        // content id alone.
        if(policy.getParentPolicy() != null)
        {
            _policyName = policy.getPolicyName();
        }      
    }

    public Policy getPolicy() throws CMException
    {
        Policy policy = (Policy)_policyRef.get();
        // Once the reference is cleared, the reloaded policy, walked down to the named child,
        // replaces it for later calls.
        if(policy == null)
        {
            policy = _cmServer.getPolicy(_contentId);
            if(_policyName != null)
            {
                policy = policy.getChildPolicy(_policyName);
            }
            _policyRef = new WeakReference(policy);
        }
        return policy;
    }
}
