/*
 * Single-method contract for supplying the set of CategoryDimension policies available to a
 * caller, which may fail with CMException.
 */
package com.dorvavia.cm.app.search.categorization.impl;

import com.dorvavia.cm.app.search.categorization.dimension.CategoryDimension;
import com.dorvavia.cm.client.CMException;

import java.util.Set;

/**
 * Get a set of CategoryDimension instances.
 */
public interface CategoryDimensionsProvider {

    Set<CategoryDimension> getCategoryDimensionPolicies() throws CMException;

}
