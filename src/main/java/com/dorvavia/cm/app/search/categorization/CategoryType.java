/*
 * Kind of a dimension, set on dimensions through DimensionBuilder.withType.
 */
package com.dorvavia.cm.app.search.categorization;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Type of category
 */
@PublicApi
public enum CategoryType {
    TAG,
    TREE;
}
