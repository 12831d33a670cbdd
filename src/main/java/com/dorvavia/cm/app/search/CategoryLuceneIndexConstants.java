package com.dorvavia.cm.app.search;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Prefix used when indexing category dimension values.
 */
@PublicApi
public interface CategoryLuceneIndexConstants {
    /**
     * A prefix for search index fields containing category data.
     */
    public final static String FIELD_CATEGORY_PATH_PREFIX = "category_";
}
