/*
 * Describes the radio-button selector style: it never permits more than one selection, and it
 * reports RADIO_BUTTONS as the type code that validators compare against.
 */
package com.dorvavia.cm.app.formbuilder.field.selector.type;

import com.dorvavia.cm.client.CMException;

import java.util.logging.Logger;

public class RadioButtonsPolicy extends SelectorTypePolicy
{
    @SuppressWarnings({"unused"})
    private static String CLASS = RadioButtonsPolicy.class.getName();
    static Logger logger = Logger.getLogger(CLASS);


    /**
     * @see com.dorvavia.cm.app.formbuilder.field.selector.type.SelectorTypePolicy#isMultipleSelectAllowed()
     */
    public boolean isMultipleSelectAllowed() throws CMException
    {
        // Fixed at false; no configuration child is read.
        return false;
    }


    /**
     * @see com.dorvavia.cm.app.formbuilder.field.selector.type.SelectorTypePolicy#getType()
     */
    public int getType()
    {
        // Not SELECT_BOX, so the selector validators handle this style like check boxes.
        return RADIO_BUTTONS;
    }
}
