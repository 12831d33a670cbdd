/*
 * Collects dimensions, given directly or built from DimensionBuilders, and turns them into a
 * Categorization on build. The collected list is not cleared by build, so later builds include
 * everything added so far.
 */
package com.dorvavia.cm.app.search.categorization;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A builder for constructing categorizations.
 *
 * @see Categorization
 * @see DimensionBuilder
 * @see CategoryBuilder
 */
@PublicApi
public class CategorizationBuilder
{
    /**
     * Keeps duplicates and call order. Duplicate ids are resolved later by
     * Categorization.setDimensions, where the last one added wins.
     */
    private Collection<Dimension> dimensionToAdd = new ArrayList<Dimension>();

    public CategorizationBuilder() { }

    public Categorization build()
    {
        Categorization categorization = new Categorization();
        // Each build creates a new Categorization. Dimensions added after this call affect only
        // later builds.
        categorization.setDimensions(dimensionToAdd);
        return categorization;
    }

    public CategorizationBuilder withDimensions(Dimension... dimensions) {
        for(Dimension dimension : dimensions) {
            dimensionToAdd.add(dimension);
        }
        return this;
    }
    
    public CategorizationBuilder withDimensions(Collection<Dimension> dimensions) {
        for(Dimension dimension : dimensions) {
            dimensionToAdd.add(dimension);
        }
        return this;
    }
    
    /**
     * Each DimensionBuilder is built at this call. Changes made to a builder afterwards are not
     * picked up.
     */
    public CategorizationBuilder withDimensionsFromBuilders(Iterable<DimensionBuilder> builders) {
        for(DimensionBuilder dimensionBuilder : builders) {
            withDimensions(dimensionBuilder.build());
        }
        return this;
    }
    
    public CategorizationBuilder withDimensionsFromBuilders(DimensionBuilder ... builders) {
        for(DimensionBuilder dimensionBuilder : builders) {
            withDimensions(dimensionBuilder.build());
        }
        return this;
    }
    
}
