/*
 * Department whose content list is the list of category dimensions. This lets it serve as a
 * CategoryDimensionListProvider for categorization policies.
 */
package com.dorvavia.cm.app.search.categorization;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentListAware;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.policy.DepartmentPolicy;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Implemented by a department containing category dimensions.
 */
@PublicApi
public class CategorizationDepartmentPolicy extends DepartmentPolicy implements ContentListAware, CategoryDimensionListProvider
{
    public ContentList getCategoryDimensions() throws CMException {
        return getContentList();
    }
}
