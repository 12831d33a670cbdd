/*
 * A category tree whose nodes are input-template categories. It can gather the input templates
 * held by every node below a given category. When a search is built with no selection, it searches
 * the whole tree. Subtree nodes come from the cached subtree lookup in the base tree class.
 */
package com.dorvavia.cm.app.search.categorization.dimension.templatetree;

import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.app.search.categorization.dimension.tree.CategoryTreePolicy;
import com.dorvavia.cm.client.CMException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.apache.lucene.search.BooleanQuery;

/**
 * Just a tree category with an extra feature to return all inputTemplates
 * underneath it.
 */
public class InputTemplateCategoryTreePolicy extends CategoryTreePolicy {
    protected static final String CLASS = InputTemplateCategoryTreePolicy.class
            .getName();

    protected static final Logger logger = Logger.getLogger(CLASS);

    /**
     * Loops through the subcategories and creates a list of all inputTemplates.
     */
    public List getSubTreeInputTemplatesFromCategory(ExternalContentId externalId)
            throws CMException {
        // The node list comes from the base class's cached subtree map, and every node in it must
        // be an InputTemplateTreeCategoryPolicy or the cast below fails. Templates from several
        // nodes are appended in subtree order, and duplicates are kept.
        List subTreeNodes = getNodesInSubTree(externalId);

        List subTreeInputTemplates = new ArrayList();
        Iterator iter = subTreeNodes.iterator();
        while (iter.hasNext()) {
            InputTemplateTreeCategoryPolicy node = (InputTemplateTreeCategoryPolicy)iter
                    .next();
            subTreeInputTemplates.addAll(node.getInputTemplates());
        }
        return subTreeInputTemplates;
    }
    
    @Override
    public void buildSearchQuery(List selectedCategories, BooleanQuery parentQuery, boolean required) {
        // An absent or empty selection is replaced by this tree itself, so the query covers every
        // node under the root.
        if (selectedCategories == null || selectedCategories.size() < 1) {
            selectedCategories = new ArrayList();
            selectedCategories.add(this);
        }
        super.buildSearchQuery(selectedCategories, parentQuery, required);
    }
}
