/*
 * Turns the content tree nodes a user has selected into a set of content types, given as external
 * ids. The selected references are loaded as policies and expanded to their leaf nodes by a
 * fetcher that initSelf builds once. Each leaf contributes its content's external id.
 */
package com.dorvavia.cm.app.search.categorization.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.app.policy.ContentTreeSelectPolicy;
import com.dorvavia.cm.app.search.categorization.TypeProvider;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.tree.TreeNodeFetcherFactory;
import com.dorvavia.cm.policy.tree.impl.PolicyFetcherMulti;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TypeSelectPolicy extends ContentTreeSelectPolicy implements
        TypeProvider {
    /**
     * Set only in initSelf, so getTypes must not be called before initialization.
     */
    private PolicyFetcherMulti leafNodeFetcher;

    @Override
    public void initSelf() {
        super.initSelf();
        this.leafNodeFetcher = new TreeNodeFetcherFactory()
                .createFetcherForLeafNodes(getCMServer());
    }

    @Override
    public Set<ExternalContentId> getTypes() throws CMException {
        PolicyCMServer cmServer = getCMServer();
        // Leaves that share an external id collapse into a single entry.
        Set<ExternalContentId> types = new HashSet<ExternalContentId>();

        List<Policy> selectedPolicies = getSelectedPolicies(cmServer);
        Set<Policy> leafNodes = leafNodeFetcher.fetch(selectedPolicies);

        for (Policy policy : leafNodes) {
            types.add(policy.getContent().getExternalId());
        }

        return types;
    }

    private List<Policy> getSelectedPolicies(PolicyCMServer cmServer)
            throws CMException {
        // Each reference is loaded in order; a CMException from any one of them aborts the whole
        // call.
        ContentId[] selected = getReferences();

        List<Policy> selectedPolicies = new ArrayList<Policy>();

        for (ContentId contentId : selected) {
            Policy policy = cmServer.getPolicy(contentId);
            selectedPolicies.add(policy);
        }

        return selectedPolicies;
    }
}
