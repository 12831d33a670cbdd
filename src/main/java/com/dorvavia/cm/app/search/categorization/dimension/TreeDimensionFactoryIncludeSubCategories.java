package com.dorvavia.cm.app.search.categorization.dimension;

import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.app.search.categorization.Categorization;
import com.dorvavia.cm.app.search.categorization.Category;
import com.dorvavia.cm.app.search.categorization.Dimension;
import com.dorvavia.cm.app.search.categorization.dimension.tree.SubTreeUnionFetcher;
import com.dorvavia.cm.app.search.categorization.dimension.tree.TreeCategoryBase;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyCMServer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This fetches all items of the categories selected for a tree dimension. The output is a new tree
 * dimension containing all the items that are part of the selected categories or any subcategory of any
 * of the selected categories.
 */
public class TreeDimensionFactoryIncludeSubCategories {

    private final SubTreeUnionFetcher subTreeUnionFetcher;
    private final PolicyCMServer cmServer;

    public TreeDimensionFactoryIncludeSubCategories(SubTreeUnionFetcher subTreeUnionFetcher, PolicyCMServer cmServer) {
        this.subTreeUnionFetcher = subTreeUnionFetcher;
        this.cmServer = cmServer;
    }

    /**
     * Only the id, the name and the expanded categories are carried into the new dimension. Each
     * resulting category has an id but no name.
     */
    public Dimension createTreeDimensionIncludingSubCategories(Dimension dimension) throws CMException {
        Collection<TreeCategoryBase> treeCategories = new ArrayList<TreeCategoryBase>();
        for(Category category: dimension.getCategories()) {
            // The category.getId should always be the external id
            TreeCategoryBase treeCategory = (TreeCategoryBase) cmServer.getPolicy(new ExternalContentId(category.getId()));
            treeCategories.add(treeCategory);
        }
        // The order of the result and the handling of overlapping subtrees are decided by
        // SubTreeUnionFetcher.
        Collection<TreeCategoryBase> treeCategoriesIncludingSubCategories = subTreeUnionFetcher.getSubTreeUnion(treeCategories);

        List<Category> categories = new ArrayList<Category>();
        for(TreeCategoryBase treeCategory: treeCategoriesIncludingSubCategories) {
            categories.add(Categorization.category().id(treeCategory.getExternalId().getExternalId()).build());
        }

        return Categorization.treeDimension().id(dimension.getId()).withName(dimension.getName()).withCategories(categories.toArray(new Category[0])).build();
    }

}
