/*
 * Collects the sub-categories of several tree categories into one collection with duplicates
 * removed, asking the injected fetcher once for each input category. Duplicates are detected
 * through the categories' equals and hashCode.
 */
package com.dorvavia.cm.app.search.categorization.dimension.tree;

import com.dorvavia.cm.client.CMException;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class SubTreeUnionFetcher
{
    private final SubTreeFetcher subTreeFetcher;

    public SubTreeUnionFetcher(SubTreeFetcher subTreeFetcher)
    {
        super();

        this.subTreeFetcher = subTreeFetcher;
    }

    public Collection<TreeCategoryBase> getSubTreeUnion(
            Collection<TreeCategoryBase> categories)
            throws CMException
    {
        // A HashSet, so the order of the returned categories is unspecified.
        Set<TreeCategoryBase> categoryUnion = new HashSet<TreeCategoryBase>();

        for (TreeCategoryBase treeCategory : categories) {
            categoryUnion.addAll(subTreeFetcher.getSubCategories(treeCategory));
        }

        return categoryUnion;
    }
}
