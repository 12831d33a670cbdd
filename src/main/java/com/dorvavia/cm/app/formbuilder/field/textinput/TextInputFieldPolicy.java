/*
 * Exposes a text input's configured size, maximum length and starting text, each read as a single
 * stored value. Unparsable numbers fall back instead of failing: the size falls back to 20 and the
 * maximum length to -1.
 */
package com.dorvavia.cm.app.formbuilder.field.textinput;

import com.dorvavia.cm.app.formbuilder.field.FormFieldPolicy;
import com.dorvavia.cm.client.CMException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class TextInputFieldPolicy extends FormFieldPolicy
{
    @SuppressWarnings("unused")
    private static String CLASS = TextInputFieldPolicy.class.getName();    
    static Logger logger = Logger.getLogger(CLASS);


    public int getSize() throws CMException
    {
        try
        {
            // Any parsable int is returned as stored. An unparsable or null string logs a warning
            // and gives 20.
            return new Integer(getSingleValue("size")).intValue();
        }
        catch (NumberFormatException e)
        {
            logger.log(
                    Level.WARNING,
                    "Invalid number, expected positive integer. ");
            return 20;
        }
    }


    public int getMaxLength() throws CMException
    {
        try
        {
            String maxLength = getSingleValue("maxLength");
            // A null or empty maxLength returns -1 directly, without a warning. Non-numeric text
            // such as "ten" logs a warning and also gives -1, while "80" gives 80.
            if (null == maxLength || maxLength.length() <= 0)
                return -1;
            else
                return new Integer(maxLength).intValue();
        }
        catch (NumberFormatException e)
        {
            logger.log(
                    Level.WARNING,
                    "Invalid number, expected positive integer. ");
            return -1;
        }
    }


    public String getDefaultText() throws CMException
    {
        // The key here is "defaultText", whereas the text-area policy reads "default".
        return getSingleValue("defaultText");
    }
}
