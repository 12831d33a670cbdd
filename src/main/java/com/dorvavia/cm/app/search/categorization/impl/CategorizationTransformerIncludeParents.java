/*
 * Rebuilds a categorization dimension by dimension, replacing each tree dimension's categories
 * with those derived from fetching the category content. Each category id is read as an external
 * content id and resolved to a policy through the CM server. The resulting policies are passed
 * together to the multi-policy fetcher, and every policy it returns becomes a category whose id is
 * the content's external id and whose name is the content name. Non-tree dimensions are copied
 * into the result unchanged.
 */
package com.dorvavia.cm.app.search.categorization.impl;

import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.app.search.categorization.Categorization;
import com.dorvavia.cm.app.search.categorization.CategorizationBuilder;
import com.dorvavia.cm.app.search.categorization.CategorizationTransformer;
import com.dorvavia.cm.app.search.categorization.Category;
import com.dorvavia.cm.app.search.categorization.CategoryType;
import com.dorvavia.cm.app.search.categorization.Dimension;
import com.dorvavia.cm.app.search.categorization.DimensionBuilder;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.tree.impl.PolicyFetcherMulti;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Transforms Categorization instances by extending all their tree dimensions
 * to include each node's parent node path. If a categorization includes the
 * node "Foo/Bar/Baz" in its dimension "my_dim", it will be extended to include
 * the additional nodes "Foo/Bar" and "Foo" in dimension "my_dim".
 * 
 * Multiple dimensions are handled independently.
 */
public class CategorizationTransformerIncludeParents implements CategorizationTransformer {
    /**
     * Given the list of category policies, supplies the set of policies whose categories the
     * rebuilt tree dimension will hold.
     */
    private final PolicyFetcherMulti policyFetcherMulti;
    /**
     * Resolves each category id, as an ExternalContentId, to its policy.
     */
    private final PolicyCMServer cmServer;

    public CategorizationTransformerIncludeParents(PolicyFetcherMulti policyFetcherMulti, PolicyCMServer cmServer) {
        this.policyFetcherMulti = policyFetcherMulti;
        this.cmServer = cmServer;
    }
    
    /**
     * Only the id and name are taken from an input tree dimension; its categories in the result
     * come solely from the fetched policies, and dimension order follows the input's
     * getDimensions.
     */
    @Override
    public Categorization transform(Categorization categorization) throws CMException {
        CategorizationBuilder categorizationBuilder = Categorization.categorization();

        for (Dimension dimension : categorization.getDimensions()) {
            if (dimension.getType() == CategoryType.TREE) {
                DimensionBuilder treeDimensionBuilder = Categorization.treeDimension()
                        .id(dimension.getId())
                        .withName(dimension.getName());

                List<Policy> categoryPolicies = getCategoryPoliciesFromDimension(dimension);
                @SuppressWarnings("unchecked")
                Set<Policy> foundPolicies = policyFetcherMulti.fetch(categoryPolicies);

                addCategoriesFromPolicies(foundPolicies, treeDimensionBuilder);

                categorizationBuilder.withDimensions(treeDimensionBuilder.build());
            } else {
                categorizationBuilder.withDimensions(Categorization.dimension().copyOf(dimension).build());
            }
        }

        return categorizationBuilder.build();
    }

    /**
     * Each policy is cast to Content, so the fetcher must return content-backed policies;
     * categories are added in the set's iteration order.
     */
    private void addCategoriesFromPolicies(Set<Policy> foundPolicies, DimensionBuilder treeDimensionBuilder) throws CMException {
        for (Policy policy : foundPolicies) {
            Content contentPolicy = (Content) policy;
            treeDimensionBuilder
                    .withCategories(Categorization
                            .category()
                            .id(contentPolicy.getExternalId().getExternalId())
                            .withName(contentPolicy.getName())
                            .build());
        }
    }


    /**
     * Makes one policy lookup per category, in the dimension's category order; any CMException
     * from a lookup propagates out of transform.
     */
    private List<Policy> getCategoryPoliciesFromDimension(Dimension dimension) throws CMException {
        List<Policy> categoryPolicies = new ArrayList<Policy> ();
        
        for (Category catgory : dimension.getCategories()) {
            categoryPolicies.add(cmServer.getPolicy(new ExternalContentId(catgory.getId())));
        }
        
        return categoryPolicies;
    }
}
