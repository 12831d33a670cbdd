/*
 * Collects a category and all of its descendants into a read-only list, depth first, with each
 * parent placed before its children.
 */
package com.dorvavia.cm.app.search.categorization.dimension.tree;

import com.dorvavia.cm.client.CMException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SubTreeFetcher {
    
    public List<TreeCategoryBase> getSubCategories(TreeCategoryBase category) throws CMException {
        List<TreeCategoryBase> categories = new ArrayList<TreeCategoryBase>();
        addSubTreeCategories(category, categories);
        return Collections.unmodifiableList(categories);
    }
    
    private void addSubTreeCategories(TreeCategoryBase category, List<TreeCategoryBase> categories) 
        throws CMException {
        List<TreeCategoryBase> children = category.getChildCategories();
        // The category is added before its children are visited, and a child already in the list
        // is skipped, so repeated nodes appear once. For example, A with children B and C, where C
        // also has child B, gives A, B, C.
        categories.add(category);
        for(TreeCategoryBase child : children) {
            // contains relies on the categories' equals and scans the whole list for each child.
            if (!categories.contains(child)) {
                addSubTreeCategories(child, categories);
            }
        }
    }
}
