package com.dorvavia.cm.search.index.impl;

import com.dorvavia.cm.search.index.search.SearchResult;

/**
 * Subclass of SearchResult to provide the possibility to mark that the search was aborted.
 *
 */
public class SearchResultPaged extends SearchResult
{
    /** Tells if the search was terminated while processing */
    private boolean _isAbortedSearch;
    
    /**
     * @return true if search was aborted
     */
    public boolean isAbortedSearch()
    {
        return this._isAbortedSearch;
    }
    
    /**
     * Mark whether the search was aborted or not.
     * @param isAbortedSearch true if the search was aborted
     */
    public void searchWasAborted(boolean isAbortedSearch)
    {
        // The flag starts false, so a result that is never marked reports the search as not
        // aborted.
        this._isAbortedSearch = isAbortedSearch;
    }
}
