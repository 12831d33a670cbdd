package com.dorvavia.cm.i18n;

import com.dorvavia.cm.client.CMException;

/**
 * Exception thrown if something went wrong with a localization request, or if
 * the subject did not comply to the localization model.
 */
public class LocalizationException extends CMException
{
    /**
     * As a CMException subclass it is caught by any CMException handler. Catch it first to tell
     * localization model violations apart.
     */
    public LocalizationException(String message)
    {
        super(message);
    }
}
