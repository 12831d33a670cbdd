package com.dorvavia.cm.app.formbuilder.field.selector;

import com.dorvavia.cm.app.formbuilder.FormBasePolicy;
import com.dorvavia.cm.app.policy.CheckboxPolicy;
import com.dorvavia.cm.client.CMException;

import java.util.logging.Logger;

/**
 * Policy for a single option of a selector field.
 */
public class SelectorOptionPolicy extends FormBasePolicy
{
    /** Class attribute string, used to identify the class. */
    private static String CLASS = SelectorOptionPolicy.class.getName();

    /** Logger. */
    static Logger logger = Logger.getLogger(CLASS);

    /**
     * Returns the label of the option, which will be displayed in the
     * resulting web page when rendered.
     * 
     * @return The label of the option.
     */
    public String getLabel() throws CMException
    {
        // The label also serves as the option's value: selection and stored data are compared
        // against it.
        return getSingleValue("label");
    }

    public boolean isDefaultSelected() throws CMException
    {
        // Reads the "defaultSelected" checkbox child, which getDefaultSelectedOptions uses to seed
        // the "select" defaults.
        CheckboxPolicy checkBox = (CheckboxPolicy) getChildPolicy("defaultSelected");
        return checkBox.getChecked();
    }
}
