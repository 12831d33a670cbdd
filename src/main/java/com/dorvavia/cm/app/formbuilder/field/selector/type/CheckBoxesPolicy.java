/*
 * Describes the check-box selector style: it always permits more than one selection, and it
 * reports CHECK_BOXES as the type code that validators compare against.
 */
package com.dorvavia.cm.app.formbuilder.field.selector.type;

import com.dorvavia.cm.client.CMException;

import java.util.logging.Logger;

public class CheckBoxesPolicy extends SelectorTypePolicy
{
    @SuppressWarnings({"unused"})
    private static String CLASS = CheckBoxesPolicy.class.getName();
    static Logger logger = Logger.getLogger(CLASS);


    /**
     * @see com.dorvavia.cm.app.formbuilder.field.selector.type.SelectorTypePolicy#isMultipleSelectAllowed()
     */
    public boolean isMultipleSelectAllowed() throws CMException
    {
        // Fixed at true; unlike the select box, no configuration child is read.
        return true;
    }


    /**
     * @see com.dorvavia.cm.app.formbuilder.field.selector.type.SelectorTypePolicy#getType()
     */
    public int getType()
    {
        // Not SELECT_BOX, so the selector validators take their plain, non-header branch for this
        // style.
        return CHECK_BOXES;
    }
}
