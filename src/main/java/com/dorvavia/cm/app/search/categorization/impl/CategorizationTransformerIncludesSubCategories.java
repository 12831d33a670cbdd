/*
 * Rebuilds a categorization in which each tree dimension is replaced by the version the injected
 * factory produces with sub categories added. Every other dimension is passed through as the same
 * instance, and dimension order follows the input categorization's getDimensions.
 */
package com.dorvavia.cm.app.search.categorization.impl;

import com.dorvavia.cm.app.search.categorization.Categorization;
import com.dorvavia.cm.app.search.categorization.CategorizationBuilder;
import com.dorvavia.cm.app.search.categorization.CategorizationTransformer;
import com.dorvavia.cm.app.search.categorization.Dimension;
import com.dorvavia.cm.app.search.categorization.dimension.TreeDimensionFactoryIncludeSubCategories;
import com.dorvavia.cm.client.CMException;

/**
 * Transforms Categorization instances by extending all their tree dimensions
 * to include each node's sub nodes "recursively".
 * 
 * Multiple dimensions are handled independently.
 */
public class CategorizationTransformerIncludesSubCategories implements CategorizationTransformer {
    private final TreeDimensionFactoryIncludeSubCategories treeDimensionFactory;

    public CategorizationTransformerIncludesSubCategories(TreeDimensionFactoryIncludeSubCategories treeDimensionFactory) {
        this.treeDimensionFactory = treeDimensionFactory;
    }
    
    @Override
    public Categorization transform(Categorization categorization) throws CMException {
        CategorizationBuilder categorizationBuilder = Categorization.categorization();


        for (Dimension dimension : categorization.getDimensions()) {
            // The switch reassigns the loop variable only for TREE, so the single withDimensions
            // call below adds either the factory's result or the original dimension.
            switch (dimension.getType()) {
            case TREE:
                dimension = treeDimensionFactory.createTreeDimensionIncludingSubCategories(dimension);
                break;
            default:
                break;
            }

            categorizationBuilder.withDimensions(dimension);
        }

        return categorizationBuilder.build();
        
    }
}
