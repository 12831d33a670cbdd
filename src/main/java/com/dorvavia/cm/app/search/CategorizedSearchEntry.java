/*
 * Pairs a category dimension with an optional search model and hands out the dimension's search
 * widget with that model attached. Entries built from a dimension alone carry a null model.
 */
package com.dorvavia.cm.app.search;

import com.dorvavia.cm.app.search.categorization.dimension.CategoryDimension;
import com.dorvavia.cm.app.search.categorization.dimension.OCategoryDimensionSearchWidget;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class CategorizedSearchEntry {
    private final SearchModel searchModel;
    private final CategoryDimension categoryDimension;
    private OCategoryDimensionSearchWidget searchWidget = null;

    public CategorizedSearchEntry(CategoryDimension categoryDimension) {
        this(categoryDimension, null);
    }

    public CategorizedSearchEntry(CategoryDimension categoryDimension,
                                  SearchModel searchModel) {
        this.searchModel = searchModel;
        this.categoryDimension = categoryDimension;
    }

    public CategoryDimension getCategoryDimension() {
        return categoryDimension;
    }

    public SearchModel getSearchModel() {
        return searchModel;
    }

    /**
     * Fetches the widget from the dimension on every call and overwrites the stored field. The
     * model is pushed into the widget only when both the widget and the model are non-null, so an
     * entry without a model returns the widget as the dimension supplies it.
     */
    public OCategoryDimensionSearchWidget getSearchWidget() {
        searchWidget = categoryDimension.getSearchWidget();

        if (searchWidget != null && searchModel != null) {
            searchWidget.setSearchModel(searchModel);
        }

        return searchWidget;
    }
}
