/*
 * Exposes the configured shape and starting text of a text area, each read as a single stored
 * value under "rows", "cols" and "default".
 */
package com.dorvavia.cm.app.formbuilder.field.textarea;

import com.dorvavia.cm.app.formbuilder.field.FormFieldPolicy;
import com.dorvavia.cm.client.CMException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class TextAreaFieldPolicy extends FormFieldPolicy
{
    @SuppressWarnings({"unused"})
    private static String CLASS = TextAreaFieldPolicy.class.getName();
    static Logger logger = Logger.getLogger(CLASS);

    
    public int getRows() throws CMException
    {
        try
        {
            // Any parsable int is returned as stored. An unparsable or null string logs a warning
            // and falls back to 20, so "" gives 20.
            return new Integer(getSingleValue("rows")).intValue();
        }
        catch (NumberFormatException e)
        {
            logger.log(
                    Level.WARNING,
                    "Invalid number, expected positive integer. ");
            return 20;
        }
    }


    public int getCols() throws CMException
    {
        try
        {
            // Same parsing and fallback of 20 as getRows, applied to "cols".
            return new Integer(getSingleValue("cols")).intValue();
        }
        catch (NumberFormatException e)
        {
            logger.log(
                    Level.WARNING,
                    "Invalid number, expected positive integer. ");
            return 20;
        }
    }
    
    
    public String getDefaultText() throws CMException
    {
        // Returned unchanged; TextAreaFieldController uses it to seed the "textArea" parameter.
        return getSingleValue("default");
    }
}
