/*
 * Extends the policy CM server wrapper so it can also hand out a CM client and that client's user
 * server. It also exposes two management beans over the inherited policy cache. The client is not
 * passed to the constructor, so getCmClient and getUserServer return null until setCmClient has
 * been called.
 */
package com.dorvavia.cm.policy.impl;

import com.dorvavia.application.management.DescriptiveManagedBean;
import com.dorvavia.application.management.StandardDescriptiveManagedBean;
import com.dorvavia.cm.client.CMServer;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.cm.client.CmClientProvider;
import com.dorvavia.cm.policy.PolicyCMServerWrapper;
import com.dorvavia.management.DetailLevel;
import com.dorvavia.user.server.UserServer;
import com.dorvavia.user.server.impl.UserServerProvider;

/**
 * Policy CM server wrapper that also provides a CM client and its user server.
 */
public class PolicyCMServerExtended extends PolicyCMServerWrapper implements CmClientProvider, UserServerProvider
{
    private CmClient _cmClient = null;

    public PolicyCMServerExtended(CMServer server, int maxCacheSize)
    {
        super(server, maxCacheSize);
    }

    @Override
    public UserServer getUserServer()
    {
        // The null check makes getUserServer return null, rather than throw, while no client is
        // set.
        return _cmClient != null ? _cmClient.getUserServer() : null;
    }

    @Override
    public CmClient getCmClient()
    {
        return _cmClient;
    }

    public void setCmClient(CmClient cmClient)
    {
        _cmClient = cmClient;
    }

    public DescriptiveManagedBean[] getManagedBeans()
    {
        // Builds new bean objects on each call: cache inspection at INFO detail and the cache's
        // weak-backed statistics at FINE detail.
        return new DescriptiveManagedBean[] {
            new StandardDescriptiveManagedBean(null, policyCacheInspection, DetailLevel.INFO, "PolicyCMServer", "PolicyCache"),
            new StandardDescriptiveManagedBean(null, policyCache.getWeakBackedStatistics(), DetailLevel.FINE, "PolicyCMServer", "CacheMapDetails"),
        };
    }
}
