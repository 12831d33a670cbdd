/*
 * Search widget for a tag dimension that only carries the dimension it was created for: it has no
 * search model, ignores any model set on it and adds no clauses to the search query.
 */
package com.dorvavia.cm.app.search.categorization.dimension;

import com.dorvavia.cm.app.model.LuceneContentSequenceModel;
import com.dorvavia.cm.app.search.SearchModel;
import com.dorvavia.cm.app.search.searchwidget.SearchContext;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OWidgetBase;

import org.apache.lucene.search.BooleanQuery;

@SuppressWarnings("serial")
public class OTagCategorySearchWidget extends OWidgetBase implements
        OCategoryDimensionSearchWidget {
    private CategoryDimension categoryDimension;

    @Override
    public CategoryDimension getCategoryDimension() {
        return categoryDimension;
    }

    @Override
    public SearchModel getSearchModel() {
        return null;
    }

    @Override
    public void setCategoryDimension(CategoryDimension categoryDimension) {
        this.categoryDimension = categoryDimension;
    }

    @Override
    public void setSearchModel(SearchModel searchModel) {

    }

    /**
     * Leaves topQuery untouched, so this widget adds no tag condition to a search.
     */
    @Override
    public void buildSearchQuery(OrchidContext oc, BooleanQuery topQuery,
            LuceneContentSequenceModel sequenceModel,
            SearchContext searchContext) {

    }
}
