package com.dorvavia.cm.app.formbuilder.field.textoutput;

import com.dorvavia.cm.app.formbuilder.field.FormFieldPolicy;
import com.dorvavia.cm.client.CMException;

import java.util.logging.Logger;

/**
 * Policy for content that is to be shown in the form, but not editable. It only
 * contains preloaded text.
 */
public class TextOutputFieldPolicy extends FormFieldPolicy
{
    private static String CLASS = TextOutputFieldPolicy.class.getName();
    static Logger logger = Logger.getLogger(CLASS);
    
    /**
     * Returns the preloaded text stored in this policy's "text" component, which is shown
     * unchanged to the user.
     */
    public String getText() throws CMException
    {
        return getSingleValue("text");
    }
}
