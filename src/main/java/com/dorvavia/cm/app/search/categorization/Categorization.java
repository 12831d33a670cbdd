/*
 * Immutable-from-outside model of a categorization: dimensions keyed by id in insertion order.
 * Only package code fills the dimensions, through CategorizationBuilder.build calling
 * setDimensions. The static factories are entry points to the builders. Equality, hash code and
 * text form come from the dimension map alone.
 */
package com.dorvavia.cm.app.search.categorization;

import com.dorvavia.cm.app.search.categorization.model.CategorizationModelType;
import com.dorvavia.common.collections.CollectionUtil;
import com.dorvavia.model.ExcludeFromModel;
import com.dorvavia.model.ModelTypeClass;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Categorization model
 */
@ModelTypeClass(CategorizationModelType.class)
@PublicApi
public final class Categorization
{

    /**
     * Shared instance with no dimensions. Its map cannot be changed from outside the package
     * because every public getter returns a read-only view.
     */
    public static final Categorization EMPTY_CATEGORIZATION = new CategorizationBuilder().build();

    /**
     * Keyed by Dimension.getId. The LinkedHashMap keeps the order in which each id was first
     * added.
     */
    private final Map<String, Dimension> dimensions = new LinkedHashMap<String, Dimension>();

    Categorization()
    {
    }

    public Collection<Dimension> getDimensions()
    {
        // Lists the dimension values in map order behind a read-only wrapper.
        return Collections.unmodifiableList(CollectionUtil.list(dimensions.values()));
    }

    /**
     * A later dimension with an already used id replaces the earlier value but keeps the earlier
     * position. For example, adding a1, b, a2 with ids a, b, a gives [a2, b].
     */
    void setDimensions(Collection<Dimension> dimensionToAdd)
    {
        for (Dimension dimension : dimensionToAdd) {
            dimensions.put(dimension.getId(), dimension);
        }
    }

    public Map<String, Dimension> getDimensionMap()
    {
        return Collections.unmodifiableMap(dimensions);
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((dimensions == null) ? 0 : dimensions.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Categorization other = (Categorization) obj;
        if (dimensions == null) {
            if (other.dimensions != null)
                return false;
        } else if (!dimensions.equals(other.dimensions))
            return false;
        return true;
    }

    @Override
    public String toString()
    {
        return dimensions.toString();
    }

    /**
     * Empty if all dimensions are empty or there are no dimensions
     */
    @ExcludeFromModel
    public boolean isEmpty()
    {
        // Returns true both for no dimensions and for dimensions that all have empty category
        // collections. It stops at the first dimension that has a category.
        Collection<Dimension> dimensions = getDimensions();

        boolean isEmpty = true;
        for (Dimension dimension : dimensions) {
            if (!dimension.getCategories().isEmpty()) {
                isEmpty = false;
                break;
            }
        }
        return isEmpty;
    }

    public static final CategorizationBuilder categorization()
    {
        return new CategorizationBuilder();
    }

    public static final DimensionBuilder dimension()
    {
        return new DimensionBuilder();
    }

    public static final DimensionBuilder tagDimension()
    {
        // Presets CategoryType.TAG. treeDimension does the same with TREE, while dimension()
        // leaves the type null.
        return new DimensionBuilder().withType(CategoryType.TAG);
    }

    public static final DimensionBuilder treeDimension()
    {
        return new DimensionBuilder().withType(CategoryType.TREE);
    }

    /**
     * @return CategoryBuilder
     */
    public static final CategoryBuilder category()
    {
        return new CategoryBuilder();
    }
}
