package com.dorvavia.statistics.presentation.html.taglib;

import java.util.logging.Logger;

/**
 * Write out the current reporttype of the current tag parent ReportTypesTag.
 */
public class ReportTypeTag extends IterationItemDisplayTag
{
    protected final static String CLASS=CategoryTag.class.getName();
    protected static Logger logger = Logger.getLogger(CLASS);

    public ReportTypeTag ()
    {
        // Reads the current item from the nearest enclosing ReportTypesTag.
        setParentClass(ReportTypesTag.class);
    }

    public void setLocalize (String localizeSetting)
    {
        super.setLocalize(localizeSetting);
    }
}
