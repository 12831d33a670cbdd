/*
 * Creates categorization transformers. The parent-including transformer is wired to a fetcher of
 * parent nodes of CategoryTreePolicy type.
 */
package com.dorvavia.cm.app.search.categorization;

import com.dorvavia.cm.app.search.categorization.dimension.tree.CategoryTreePolicy;
import com.dorvavia.cm.app.search.categorization.impl.CategorizationTransformerIncludeParents;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.tree.TreeNodeFetcherFactory;
import com.dorvavia.cm.policy.tree.impl.PolicyFetcherMulti;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * This class will return objects that can transform categorization objects.
 * 
 * @see CategorizationTransformer
 */
@PublicApi
public class CategorizationTransformerFactory {
    public CategorizationTransformer createCategorizationTransformerToIncludeAllParents(
            PolicyCMServer cmServer) {

        // Each call creates a new fetcher and transformer bound to the given server; nothing is
        // cached between calls.
        PolicyFetcherMulti policyFetcherMulti = new TreeNodeFetcherFactory()
                .createFetcherForParentNodes(cmServer, CategoryTreePolicy.class);

        return new CategorizationTransformerIncludeParents(
                policyFetcherMulti, cmServer);
    }
}
