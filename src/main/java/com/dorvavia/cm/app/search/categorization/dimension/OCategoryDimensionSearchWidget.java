package com.dorvavia.cm.app.search.categorization.dimension;

import com.dorvavia.cm.app.search.SearchModel;
import com.dorvavia.cm.app.search.searchwidget.OSearchWidget;

/**
 * A search widget bound to a category dimension and a search model.
 */
public interface OCategoryDimensionSearchWidget extends OSearchWidget {

	/**
	 * Binds the widget to the dimension whose values it searches, with setSearchModel giving the
	 * model it works on.
	 */
	void setCategoryDimension(CategoryDimension categoryDimension);

	CategoryDimension getCategoryDimension();

	public void setSearchModel(SearchModel searchModel);

	public SearchModel getSearchModel();

}
