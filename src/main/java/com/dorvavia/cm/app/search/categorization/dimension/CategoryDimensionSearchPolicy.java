/*
 * Binds a search policy to the category dimension it searches.
 */
package com.dorvavia.cm.app.search.categorization.dimension;

import com.dorvavia.cm.policy.Policy;

public interface CategoryDimensionSearchPolicy extends Policy{

	void setCategoryDimension(AbstractCategoryDimensionPolicy categoryDimension);

	CategoryDimension getCategoryDimension();

}
