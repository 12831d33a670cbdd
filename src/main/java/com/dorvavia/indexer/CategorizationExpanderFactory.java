/*
 * Builds a categorization transformer that includes subcategories. It wraps a tree dimension
 * factory, which gets subtree unions through a subtree fetcher and reads from the given CM server.
 */
package com.dorvavia.indexer;

import com.dorvavia.cm.app.search.categorization.CategorizationTransformer;
import com.dorvavia.cm.app.search.categorization.dimension.TreeDimensionFactoryIncludeSubCategories;
import com.dorvavia.cm.app.search.categorization.dimension.tree.SubTreeFetcher;
import com.dorvavia.cm.app.search.categorization.dimension.tree.SubTreeUnionFetcher;
import com.dorvavia.cm.app.search.categorization.impl.CategorizationTransformerIncludesSubCategories;
import com.dorvavia.cm.policy.PolicyCMServer;

public class CategorizationExpanderFactory {

    /**
     * Each call builds a new chain of objects, and nothing is cached or shared between calls.
     */
    public CategorizationTransformer create(PolicyCMServer cmServer) {
        return new CategorizationTransformerIncludesSubCategories(
                new TreeDimensionFactoryIncludeSubCategories(
                        new SubTreeUnionFetcher(new SubTreeFetcher()), cmServer));
    }

}
