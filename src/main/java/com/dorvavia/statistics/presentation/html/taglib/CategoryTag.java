package com.dorvavia.statistics.presentation.html.taglib;

import java.util.logging.Logger;

/**
 * Write out the current category of the current tag parent CategoriesTag.
 */
public class CategoryTag extends IterationItemDisplayTag
{
    protected final static String CLASS=CategoryTag.class.getName();
    protected static Logger logger = Logger.getLogger(CLASS);

    public CategoryTag ()
    {
        // Reads the current item from the nearest enclosing CategoriesTag instead of any
        // IterationTag.
        setParentClass(CategoriesTag.class);
    }
    
    public void setLocalize (String localizeSetting)
    {
        super.setLocalize(localizeSetting);
    }
}
