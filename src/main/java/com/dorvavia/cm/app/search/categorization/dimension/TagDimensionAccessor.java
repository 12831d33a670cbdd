/*
 * Maps each tag to a category whose id is the tag text, and maps categories back to tags by id,
 * carrying the attribute set across in both directions.
 */
package com.dorvavia.cm.app.search.categorization.dimension;

import com.dorvavia.cm.app.search.categorization.Categorization;
import com.dorvavia.cm.app.search.categorization.Category;
import com.dorvavia.cm.app.search.categorization.CategoryType;
import com.dorvavia.cm.app.search.categorization.Dimension;
import com.dorvavia.cm.app.search.categorization.DimensionBuilder;
import com.dorvavia.cm.client.CMException;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Creates a {@link Dimension} from a {@link TagCategoryInputPolicy} and sets
 * the {@link TagCategoryInputPolicy} from a {@link Dimension}.
 */
public class TagDimensionAccessor extends AbstractDimensionAccessor {

    /**
     * Marks the builder as TAG type, then adds one category per stored tag, in stored order, with
     * the tag text as its id and no name, followed by the policy's attributes. Example: the stored
     * text "news\nsport" gives the categories news and sport.
     */
    @Override
    public void initDimensionFromInputPolicy(CategoryDimensionInputPolicy inputPolicy, DimensionBuilder dimension)
            throws CMException {

        dimension.withType(CategoryType.TAG);

        Collection<String> tags = ((TagCategoryInputPolicy) inputPolicy).getTags();
        Set<String> attributes = ((TagCategoryInputPolicy) inputPolicy).getAttributes();

        for (String tagString: tags) {
            dimension.withCategories(Categorization.category().id(tagString).build());
        }
        dimension.withAttributes(attributes);

    }

    /**
     * Collects category ids into an ordered set, so repeated ids collapse, then writes the tags
     * and the attributes to the policy; both setters mark the policy as changed. A dimension with
     * no categories clears the stored tag text.
     */
    @Override
    public void set(Dimension dimension, CategoryDimensionInputPolicy inputPolicy)
            throws CMException {
        Set<String> tags = new LinkedHashSet<String>();
        for (Category category : dimension.getCategories()) {
            tags.add(category.getId());
        }

        ((TagCategoryInputPolicy) inputPolicy).setTags(tags);
        ((TagCategoryInputPolicy) inputPolicy).setAttributes(dimension.getAttributes());
    }
}
