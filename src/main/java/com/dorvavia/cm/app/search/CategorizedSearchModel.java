/*
 * A search model made of an ordered list of CategorizedSearchEntry objects; it reports search
 * values when any entry's own model has them.
 */
package com.dorvavia.cm.app.search;

import com.dorvavia.cm.app.search.categorization.dimension.CategoryDimension;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * @see SearchModel
 */
@PublicApi
public class CategorizedSearchModel implements SearchModel {
    /**
     * Raw list meant to hold only CategorizedSearchEntry instances, because hasSearchValues casts
     * each element and any other type added through the returned list would fail there.
     */
    private List searchEntries = new ArrayList();

    public CategorizedSearchModel() {
    }

    public void addSearchEntry(CategoryDimension categoryDimension) {
        searchEntries.add(new CategorizedSearchEntry(categoryDimension));
    }

    public void addSearchEntry(CategorizedSearchEntry searchEntry) {
        searchEntries.add(searchEntry);
    }

    /**
     * Returns the live list, so changes made by callers change this model.
     */
    public List getSearchEntries() {
        return searchEntries;
    }

    /**
     * Stops at the first entry that reports values. An empty list, or entries that all lack a
     * model, yields false.
     */
    public boolean hasSearchValues() {
        Iterator iter = searchEntries.iterator();
        while (iter.hasNext()) {
            CategorizedSearchEntry searchEntry = (CategorizedSearchEntry) iter.next();
            // Entries created from a bare dimension have no search model
            if (searchEntry.getSearchModel() != null && searchEntry.getSearchModel().hasSearchValues()) {
                return true;
            }
        }

        return false;
    }
}
