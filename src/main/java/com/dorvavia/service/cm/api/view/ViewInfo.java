package com.dorvavia.service.cm.api.view;

/**
 * The id and name of a view.
 */
public interface ViewInfo
{
    public int getId();

    public String getName();
}
