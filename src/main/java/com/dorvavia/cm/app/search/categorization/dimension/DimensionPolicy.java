package com.dorvavia.cm.app.search.categorization.dimension;

import com.dorvavia.cm.client.CMException;

/**
 * A track policy for a category dimension policy. A dimension is a series of
 * categories that are exclusive and a document can be linked to zero or one
 * category in each dimension. Example dimensions are things like content type,
 * region (a hierarchical structure really) and main topic (gender, people,
 * celebs, food, sports...). Categories are represented by external ids and the
 * category names are either extracted from the web site structure or other
 * places, e.g. there's a tracks in dorvavia that extend this and add a
 * reference to the place in the content tree where this name should be
 * extracted. Since the data model does need a name in order to function, this
 * interface imposes a name getter method, rather than having it in the abstract
 * base class.
 * 
 * <p>
 * WARNING: Do not extend this or the AbstractCategoryDimensionPolicy directly
 * unless you really know what you're doing! Subclass CategoryDimensionPolicy
 * and CategoryDimensionInputPolicy if you want to do any modifications.
 * </p>
 */
public interface DimensionPolicy {

    /**
     * Humanly readable name of the dimension, e.g. for display in lists of
     * different category dimensions.
     * 
     * @throws CMException
     */
    public String getName() throws CMException;

    /**
     * Whether documents can only be indexed with values one at a time.
     */
    public boolean isEnumerable();

    /**
     * Returns true if any category handler associated with this dimension
     * should propagate its modification to ancestors and sibling nodes.
     */
    public boolean shouldPropagateChanges();

    /**
     * Changes whether or not any category handler associated with this dimension
     * should propagate its modification to ancestors and sibling nodes.
     */
    public void setShouldPropagateChanges(boolean shouldPropagate);
}
