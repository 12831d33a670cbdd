/*
 * Provider with no dimensions. It returns a new empty content list labelled "virtual" on every
 * call, and the fixed name "Empty provider".
 */
package com.dorvavia.cm.app.search.categorization;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.collections.impl.ContentListAdapter;

import java.util.ArrayList;

/**
 * Will return empty list of dimensions
 */
public class CategoryDimensionListProviderEmpty implements
        CategoryDimensionListProvider {

    public ContentList getCategoryDimensions() throws CMException {
        // A fresh list per call, so callers never share state through it.
        return new ContentListAdapter(new ArrayList<>(), "virtual");
    }

    public String getName() throws CMException {
        return "Empty provider";
    }
}
