package com.dorvavia.gui.orchid.model.impl;

import com.dorvavia.orchid.model.OrchidModel;

/**
 * This is the search model.
 */
public interface SearchModel extends OrchidModel
{
    /** Gets the size of the result set.
     * @return the number of objects in the result set.
     */
    public int getResultSize();

    /**
     *
     * @param i  index of the item in the result set
     * @return the data for the i:th item or null.
     */
    public ResultEntryData getResultEntryData(int i);
    /**
     * @param q  the query to search with
     */
    public void search(SearchQuery q);

}
