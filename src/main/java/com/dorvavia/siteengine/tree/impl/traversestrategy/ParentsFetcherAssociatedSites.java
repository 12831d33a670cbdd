/*
 * Finds the sites a policy names in its associatedSites child, for use as extra parents in a tree
 * walk. fetch reads that child as a MultiReference and resolves every referenced ContentId into a
 * policy through the CM server.
 */
package com.dorvavia.siteengine.tree.impl.traversestrategy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.policy.MultiReference;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.tree.PolicyFetcher;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ParentsFetcherAssociatedSites implements PolicyFetcher
{
    private final PolicyCMServer cmServer;

    public ParentsFetcherAssociatedSites(PolicyCMServer cmServer) {
        this.cmServer = cmServer;
    }

    @Override
    public Set<Policy> fetch(Policy policy) throws CMException
    {
        // Any exception, including a failed cast or a lookup failure from getPolicy, is swallowed,
        // so callers get the empty set rather than a CMException.
        try {
            MultiReference selectedSites = (MultiReference) policy.getChildPolicy("associatedSites");
            if (selectedSites != null) {
                Set<Policy> associatedSites = getAssociatedSitesFromSelectedSites(selectedSites);
                return associatedSites;
            }
        } catch (Exception e) {}
        return Collections.EMPTY_SET;
    }

    private Set<Policy> getAssociatedSitesFromSelectedSites(MultiReference selectedSites) throws CMException {
        // This is a HashSet, so the order of the references is not kept in the result.
        Set<Policy> associatedSites = new HashSet<Policy>();

        ContentId[] references = selectedSites.getReferences();
        for (ContentId contentId : references) {
            Policy associatedSite = cmServer.getPolicy(contentId);
            associatedSites.add(associatedSite);
        }
        return associatedSites;
    }
}
