/*
 * Converts between a tree dimension and a CategoryTreeInputPolicy. Building a dimension turns each
 * selected tree category into a category with its external id and name, and adds the policy's
 * attributes. Setting the policy from a dimension selects only the categories whose ids exist as
 * content on the CM server, then copies the attributes.
 */
package com.dorvavia.cm.app.search.categorization.dimension;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.app.search.categorization.Categorization;
import com.dorvavia.cm.app.search.categorization.Category;
import com.dorvavia.cm.app.search.categorization.CategoryType;
import com.dorvavia.cm.app.search.categorization.Dimension;
import com.dorvavia.cm.app.search.categorization.DimensionBuilder;
import com.dorvavia.cm.app.search.categorization.dimension.tree.TreeCategory;
import com.dorvavia.cm.app.search.categorization.dimension.tree.input.CategoryTreeInputPolicy;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class TreeDimensionAccessor extends AbstractDimensionAccessor {

    /**
     * Delegates entirely to addSelectedCategoriesAsItems.
     */
    @Override
    public void initDimensionFromInputPolicy(CategoryDimensionInputPolicy inputPolicy,
            DimensionBuilder dimensionBuilder) throws CMException {

        addSelectedCategoriesAsItems(inputPolicy, dimensionBuilder);

    }

    /**
     * Sets the TREE type, then adds one category per selected tree category, in the order
     * returned, with its external id as the id and its name as the name. The input policy must be
     * a CategoryTreeInputPolicy, or the cast throws.
     */
    private void addSelectedCategoriesAsItems(
            CategoryDimensionInputPolicy inputPolicy,
            DimensionBuilder dimensionBuilder)
            throws CMException {

        dimensionBuilder.withType(CategoryType.TREE);

        CategoryTreeInputPolicy treeInputPolicy = (CategoryTreeInputPolicy) inputPolicy;
        TreeCategory[] selectedTreeCategories = treeInputPolicy.getSelectedTreeCategories();

        Set<String> attributes = treeInputPolicy.getAttributes();

        for (TreeCategory treeCategory : selectedTreeCategories) {
            Category item = Categorization.category().id(
                    treeCategory.getExternalId().getExternalId()).withName(
                    treeCategory.getName()).build();
            dimensionBuilder.withCategories(item);
        }
        dimensionBuilder.withAttributes(attributes);
    }

    /**
     * Treats each category id as an external content id and keeps only those that exist on the
     * server, with one existence check per category. Missing ids are skipped without error: for
     * ids a and b where only a exists, only a is selected. Attributes are copied without
     * filtering.
     */
    @Override
    public void set(Dimension dimension, CategoryDimensionInputPolicy policy)
            throws CMException {

        List<ContentId> toSelect = new ArrayList<ContentId>();
        for (Category category : dimension.getCategories()) {
            ExternalContentId contentId = new ExternalContentId(category.getId());
            if (getCmServer(policy).contentExists(contentId)) {
                toSelect.add(contentId);
            }
        }

        CategoryTreeInputPolicy categoryTreeInputPolicy = (CategoryTreeInputPolicy) policy;
        categoryTreeInputPolicy.setSelectedCategories(toSelect);
        categoryTreeInputPolicy.setAttributes(dimension.getAttributes());
    }

    /**
     * Returns the CM server of the given policy; set uses it to check whether each category
     * exists.
     */
    public PolicyCMServer getCmServer(Policy policy) throws CMException {
        return policy.getCMServer();
    }

}
