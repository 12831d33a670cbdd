package com.dorvavia.cm.app.search.categorization.impl;

import com.dorvavia.cm.app.search.categorization.Categorization;
import com.dorvavia.cm.app.search.categorization.CategorizationBuilder;
import com.dorvavia.cm.app.search.categorization.Category;
import com.dorvavia.cm.app.search.categorization.Dimension;
import com.dorvavia.cm.app.search.categorization.DimensionBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility class for transforming and concatenation Categorization instances.
 */
public class CategorizationUtil {
    
    /**
     * Creates a new union between two Categorization instances.
     * The union category structure is based on cat1, with possible additions from cat2.   
     */
    public Categorization unionOf(Categorization categorization1, Categorization categorization2) {
        // categorization1's dimensions come first in the list. For a shared id, the builder is
        // therefore copied from categorization1's dimension, and categorization2 then adds its
        // categories and attributes to it.
        List<Dimension> dimensions = mergeDimensionsIntoList(categorization1, categorization2);
        Map<String, DimensionBuilder> dimensionBuilders = createUnionDimensionBuilders(dimensions); 
        return createUnion(dimensionBuilders);
    }
   

    /**
     * Creates a new DimensionBuilder based on cat1 with possible additions from cat2.
     * 
     * If cat2 contains a dimension X that isn't present in cat1, the dimension X will be added
     * to cat1 dimension map.
     * 
     * If cat2 contains a category A in dimension X that isn't present in cat1, the category 
     * A will be added to dimension X under cat1. 
     */
    private Map<String, DimensionBuilder> createUnionDimensionBuilders(List<Dimension> dimensions) {
        // Keyed by dimension id, so dimensions with the same id in both inputs merge into one
        // builder.
        Map<String, DimensionBuilder> dimensionBuilders = new HashMap<String, DimensionBuilder>();
        
        for (Dimension dimension : dimensions) {
            DimensionBuilder unionDimensionBuilder = 
                    getOrCreateUnionDimensionBuilder(dimension, dimensionBuilders);
            
            Set<Category> categories = dimension.getCategories();
            // withCategories and withAttributes are called once for every dimension with this id,
            // in list order. The builder decides how repeated categories or attribute keys are
            // handled.
            unionDimensionBuilder
                    .withCategories(categories.toArray(new Category[categories.size()]))
                    .withAttributes(dimension.getAttributes());
        }
        return dimensionBuilders;
    }
    
    private DimensionBuilder getOrCreateUnionDimensionBuilder(Dimension dimension, Map<String, DimensionBuilder> dimensionBuilders) {
        DimensionBuilder unionDimensionBuilder = dimensionBuilders.get(dimension.getId());
        
        if (unionDimensionBuilder == null) {
            // The first dimension seen for an id sets the copied fields, such as type and name.
            unionDimensionBuilder = Categorization.dimension().copyOf(dimension);
            dimensionBuilders.put(dimension.getId(), unionDimensionBuilder);
        }
        return unionDimensionBuilder;
    }

    /**
     * Creates a new Categorization from a Map of DimensionBuilders.
     */
    private Categorization createUnion(Map<String, DimensionBuilder> dimensionBuilders) {
        CategorizationBuilder categorizationBuilder = Categorization.categorization();
        
        // HashMap iteration order is unspecified, so the union's dimension order need not match
        // either input.
        for (DimensionBuilder dimensionBuilder : dimensionBuilders.values()) {
            categorizationBuilder.withDimensions(dimensionBuilder.build());
        }
                
        Categorization union = categorizationBuilder.build();
        return union;
    }

    /**
     * Merges dimensions from categorization1 and categorization2 into one List
     */
    private List<Dimension> mergeDimensionsIntoList(Categorization categorization1, Categorization categorization2) {
        List<Dimension> dimensions = new ArrayList<Dimension> ();
        
        dimensions.addAll(categorization1.getDimensions()); 
        dimensions.addAll(categorization2.getDimensions());

        return dimensions;
    }
}
