/*
 * Returns the set of policies that the fetcher from
 * PolicyFetcherFactory.createFetcherForAllParents yields for a given policy. That fetcher is built
 * on the first fetch call from the client's policy CM server and kept for every later call.
 */
package com.dorvavia.cm.app.inbox.impl;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.siteengine.tree.PolicyFetcher;
import com.dorvavia.siteengine.tree.PolicyFetcherFactory;

import java.util.Set;

public class AssociatedSitesFetcher {

    private final CmClient cmClient;

    private PolicyFetcher createFetcherForAssociatedSites = null;

    public AssociatedSitesFetcher(CmClient cmClient) {
        this.cmClient = cmClient;
    }

    public Set<Policy> fetch(Policy policy) throws CMException {
        getFetcherIfNecessary();

        return createFetcherForAssociatedSites.fetch(policy);
    }

    /**
     * Synchronized with the null check inside, so concurrent first calls create the fetcher once;
     * later calls find it set and return at once.
     */
    private synchronized void getFetcherIfNecessary() {
        if (createFetcherForAssociatedSites == null) {
            PolicyFetcherFactory factory = new PolicyFetcherFactory();
            createFetcherForAssociatedSites = factory.createFetcherForAllParents(cmClient.getPolicyCMServer());
        }
    }
}
