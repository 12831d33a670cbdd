package com.dorvavia.statistics.presentation.html.taglib;

import java.util.logging.Logger;

/**
 * This tag renders the contents of the object this tag iterates on
 * {key.toString}
 * 
 *
 * The parent tag must be a TableRowTag.
 */
public class TableCellTag extends IterationItemDisplayTag
{
    protected static final String CLASS = TableCellTag.class.getName();
    protected static Logger logger = Logger.getLogger(CLASS);
    
    public TableCellTag()
    {
        // Cells take their items from the nearest enclosing TableRowTag, so this tag must be
        // nested inside one.
        setParentClass(TableRowTag.class);
    }
}
