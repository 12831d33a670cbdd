/*
 * Describes the drop-down selector style, whose settings come from its stored configuration. The
 * visible row count comes from the single value "size", and the multi-select and
 * first-option-header flags come from check-box child policies. Its SELECT_BOX type code is what
 * lets the selector validators cast to this class and call isFirstOptionHeader.
 */
package com.dorvavia.cm.app.formbuilder.field.selector.type;

import com.dorvavia.cm.app.policy.CheckboxPolicy;
import com.dorvavia.cm.client.CMException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SelectBoxPolicy extends SelectorTypePolicy
{
    @SuppressWarnings({"unused"})
    private static String CLASS = SelectBoxPolicy.class.getName();
    static Logger logger = Logger.getLogger(CLASS);


    public int getSize() throws CMException
    {
        try
        {
            // Any parsable int, including zero or a negative one, is returned as stored. An
            // unparsable or null string throws NumberFormatException and falls back to 1 with a
            // warning, so "abc" gives 1.
            return new Integer(getSingleValue("size")).intValue();
        }
        catch (NumberFormatException e)
        {
            logger.log(
                    Level.WARNING,
                    "Invalid number, expected positive integer. ");
            return 1;
        }
    }


    /**
     * @see com.dorvavia.cm.app.formbuilder.field.selector.type.SelectorTypePolicy#isMultipleSelectAllowed()
     */
    public boolean isMultipleSelectAllowed() throws CMException
    {
        // The child named allowMultiSelect must be a CheckboxPolicy, and its checked state is the
        // answer.
        CheckboxPolicy checkBox =
            (CheckboxPolicy)getChildPolicy("allowMultiSelect");
        return checkBox.getChecked();
    }


    /**
     * Tells whether the first option is a header rather than a selectable value.
     */
    public boolean isFirstOptionHeader() throws CMException
    {
        // Same pattern with the child firstOptionHeader; the selector validators branch on this
        // flag.
        CheckboxPolicy checkBox =
            (CheckboxPolicy)getChildPolicy("firstOptionHeader");
        return checkBox.getChecked();
    }
    
    
    /**
     * @see com.dorvavia.cm.app.formbuilder.field.selector.type.SelectorTypePolicy#getType()
     */
    public int getType()
    {
        return SELECT_BOX;
    }
}
