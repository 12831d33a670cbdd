package com.dorvavia.search.metadata;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Indicates that a MetaDataSearcher search has failed. Use {@link #getCause}
 * to find out what caused the search to fail.
 */
@PublicApi
public final class SearchFailedException extends Exception
{
    private static final long serialVersionUID = -484652306710118818L;

    /**
     * Wraps the underlying failure. The message comes from the cause, so getCause is where the
     * details are.
     */
    public SearchFailedException(Throwable e)
    {
    	super(e);
    }
}
