/*
 * Collects category dimensions from several list providers by handing each provider's content list
 * to a CategoryDimensionsFetcher and merging the results. Providers can be given to the
 * constructor or added later with add.
 */
package com.dorvavia.cm.app.search.categorization.impl;

import com.dorvavia.cm.app.search.categorization.CategoryDimensionListProvider;
import com.dorvavia.cm.app.search.categorization.dimension.CategoryDimension;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyCMServer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Get CategoryDimensionPolicy instances available from multiple instances of 
 * CategoryDimensionListProvider
 */
public class CategoryDimensionsProviderMulti implements CategoryDimensionsProvider {
 
    /**
     * Held in a HashSet, so a provider passed twice is kept once and providers are visited in no
     * defined order.
     */
    Set<CategoryDimensionListProvider> providers;
    private final CategoryDimensionsFetcher categoryDimensionsFetcher;
    private final PolicyCMServer cmServer;
    
    public CategoryDimensionsProviderMulti(PolicyCMServer cmServer, CategoryDimensionListProvider ... providers) {
        this.cmServer = cmServer;
        this.providers = new HashSet<CategoryDimensionListProvider> ();
        this.providers.addAll(Arrays.asList(providers));
        this.categoryDimensionsFetcher = new CategoryDimensionsFetcher();
    }
    
    @Override
    public Set<CategoryDimension> getCategoryDimensionPolicies() throws CMException {
        // Within one provider's result the fetcher's order is kept; a dimension returned by more
        // than one provider is added once.
        HashSet<CategoryDimension> dimensions = new LinkedHashSet<CategoryDimension> ();

        for (CategoryDimensionListProvider provider : providers) {
            dimensions.addAll(categoryDimensionsFetcher.getCategoryDimensions(provider.getCategoryDimensions(), cmServer));
        }
        
        return dimensions;
    }
    
    public void add(CategoryDimensionListProvider provider) {
        providers.add(provider);
    }
}
