package com.dorvavia.cm.app.orchid.widget.impl;

import com.dorvavia.cm.app.orchid.widget.impl.list.OList;

/**
 * Creates OList widgets.
 * This factory can be used to decorate the OList widget with additional functionality.
 */
public interface OListFactory
{
    /**
     * Creates a new OList on each call  
     */
    public OList createListWidget();
}
