package com.dorvavia.service.cm.api.search;

/**
 * A search query in the native format of the repository, run in a view at a time.
 */
public interface Query
{
    public int getViewId();

    public long getViewTime();

    public Object getNativeQuery();
}
