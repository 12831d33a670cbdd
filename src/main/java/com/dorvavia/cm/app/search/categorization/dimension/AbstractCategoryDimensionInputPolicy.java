/*
 * Base for policies that edit one category dimension. Reading and writing the Dimension value is
 * handed to the DimensionAccessor given by the subclass. Free-form attributes are kept in the
 * "attributes" component as newline-separated text.
 */
package com.dorvavia.cm.app.search.categorization.dimension;

import com.dorvavia.cm.app.search.categorization.Dimension;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.ContentPolicy;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Superclass for custom category dimension input policies to extend
 */
public abstract class AbstractCategoryDimensionInputPolicy extends ContentPolicy implements
        CategoryDimensionInputPolicy {
    /**
     * AbstractDimensionAccessor takes the dimension's id and name from this value, so it must be
     * set before getCategorization.
     */
    private CategoryDimension categoryDimension;

    protected final DimensionAccessor accessor;

    protected Set<String> attributes;

    protected final SeparatedStringUtil separatedStringUtil = new SeparatedStringUtil();

    public AbstractCategoryDimensionInputPolicy(DimensionAccessor accessor) {
        this.accessor = accessor;
    }

    public void setCategoryDimension(CategoryDimension categoryDimension) {
        this.categoryDimension = categoryDimension;
    }

    public CategoryDimension getCategoryDimension() {
        return categoryDimension;
    }

    @Override
	public void setCategorizationForDimension(Dimension category) throws CMException {
		accessor.set(category, this);
	}

    @Override
	public Dimension getCategorization() throws CMException {
		return accessor.getFrom(this);
	}

    public Set<String> getAttributes() throws CMException {
        // Re-reads the component on each call and overwrites the cached field. The LinkedHashSet
        // keeps the order of the entries and drops duplicates.
        String value = getComponent("attributes");
        attributes = new LinkedHashSet<String>(separatedStringUtil.createList(value, "\n"));
        return attributes;
    }

    public void setAttributes(Collection<String> attributes) throws CMException {
        this.attributes = new LinkedHashSet<String>(attributes);

        // An empty collection removes the component by storing null rather than an empty string.
        if (this.attributes != null && this.attributes.size() == 0) {
            setComponent("attributes", null);
        } else {
            setComponent("attributes", separatedStringUtil.createSeparatedString(this.attributes, "\n"));
        }
    }
}
