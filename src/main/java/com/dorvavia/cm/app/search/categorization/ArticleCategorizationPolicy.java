/*
 * Holds a CategorizationDepartmentPolicy as the source of category dimensions. It overrides the
 * dimension-list provider getter and setter of ContentCategorizationPolicy so both go through its
 * own field. As a result, setDimensionListProvider casts its argument and throws
 * ClassCastException for any provider of another type.
 */
package com.dorvavia.cm.app.search.categorization;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.logging.Logger;

@PublicApi
public class ArticleCategorizationPolicy extends ContentCategorizationPolicy
{
    protected static final String CLASS = ArticleCategorizationPolicy.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    CategorizationDepartmentPolicy categorizationDepartmentPolicy;

    public CategorizationDepartmentPolicy getCategoryDepartmentPolicy()
    {
        return getCategorizationDepartmentPolicy();
    }

    public void setCategorizationDepartmentPolicy(CategorizationDepartmentPolicy policy)
    {
        categorizationDepartmentPolicy = policy;
    }

    public CategorizationDepartmentPolicy getCategorizationDepartmentPolicy()
    {
        return categorizationDepartmentPolicy;
    }

    public void setDimensionListProvider(CategoryDimensionListProvider provider)
    {
        // A null provider passes the cast and clears the field. ContentCategorizationPolicy passes
        // null here when no department can be found.
        setCategorizationDepartmentPolicy((CategorizationDepartmentPolicy) provider);
    }

    public CategoryDimensionListProvider getDimensionListProvider()
    {
        return getCategoryDepartmentPolicy();
    }

}
