/*
 * Converts between a Dimension value and a category dimension input policy, in both directions.
 */
package com.dorvavia.cm.app.search.categorization.dimension;

import com.dorvavia.cm.app.search.categorization.Dimension;
import com.dorvavia.cm.client.CMException;

public interface DimensionAccessor {

	void set(Dimension dimension, CategoryDimensionInputPolicy inputPolicy) throws CMException;

	Dimension getFrom(CategoryDimensionInputPolicy inputPolicy) throws CMException;

}
