/*
 * Supplies a content list of category dimensions and a name. It is implemented by department
 * policies and by a provider that always returns an empty list.
 */
package com.dorvavia.cm.app.search.categorization;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Provide a collection of category dimensions.
 */
@PublicApi
public interface CategoryDimensionListProvider {
    public ContentList getCategoryDimensions() throws CMException;

    public String getName() throws CMException;
}
