package com.dorvavia.cm.app.search.categorization.dimension.tree;

import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.client.CMException;

import java.util.List;

/**
 * Common view of a category node. Every accessor may throw CMException, so callers must handle
 * lookup failures.
 */
public interface TreeCategoryBase
{
    /**
     * Get the external ID of this category.
     */
    public ExternalContentId getExternalId() throws CMException;

    /**
     * Get the name of this category.
     */
    public String getName() throws CMException;

    /**
     * Get a list consisting of all the child categories of this
     * category.
     */
    public List getChildCategories() throws CMException;
}
