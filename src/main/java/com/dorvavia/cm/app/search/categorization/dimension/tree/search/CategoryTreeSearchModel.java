/*
 * Holds the state of a category tree search field: its label, the categories chosen as search
 * values and a fixed frame size of 200 by 100.
 */
package com.dorvavia.cm.app.search.categorization.dimension.tree.search;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.search.SearchModel;

public class CategoryTreeSearchModel implements SearchModel
{
    private String name;

    private final ContentId[] selectedCategories;

    private int height = 100;

    private int width = 200;

    /**
     * A null name falls back to "Categories" and a null array to an empty one, so the getters
     * never return null; a given array is stored as is.
     */
    public CategoryTreeSearchModel(String name, ContentId[] selectedCategoriesContentIds) {
        if (name != null)
            this.name = name;
        else
            this.name = "Categories";

        if (selectedCategoriesContentIds != null)
            this.selectedCategories = selectedCategoriesContentIds;
        else
            this.selectedCategories = new ContentId[0];

    }

    public CategoryTreeSearchModel(String name) {
        this(name, null);
    }

    public CategoryTreeSearchModel() {
        this(null, null);
    }

    public String getName()
    {
        return name;
    }

    public int getHeight()
    {
        return height;
    }

    public int getWidth()
    {
        return width;
    }

    public ContentId[] getSelectedCategoriesContentIds()
    {
        return selectedCategories;
    }

    /**
     * True only when at least one category is selected.
     */
    public boolean hasSearchValues()
    {
        if (selectedCategories != null && selectedCategories.length > 0)
            return true;
        else
            return false;
    }

}
