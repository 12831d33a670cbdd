/*
 * Checked exception base that can carry, beside the usual message and cause, a message key and an
 * argument array for building a localized text. Constructors that take a key all end in the
 * four-argument one; those without a key leave both extra fields null.
 */
package com.dorvavia.util;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public abstract class LocalizedException extends Exception
{
    protected String localizedMessageName;
    protected Object[] parameters;
    
    public LocalizedException()
    {
    }

    public LocalizedException(String message)
    {
        super(message);
    }

    public LocalizedException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public LocalizedException(Throwable rootCause)
    {
        super(rootCause);
    }

    /**
     * The message passed on is null, so getMessage returns null here rather than the cause's
     * description that the single-cause constructor would supply.
     */
    public LocalizedException(Throwable rootCause, String localizedMessageName)
    {
        this(null, localizedMessageName, null, rootCause);
    }
    
    public LocalizedException(String message, String localizedMessageName)
    {
        this(message, localizedMessageName, null, null);
    }

    public LocalizedException(String message, String localizedMessageName, Object[] parameters)
    {
        this(message, localizedMessageName, parameters, null);
    }
    
    public LocalizedException(String message, String localizedMessageName, Throwable rootCause)
    {
        this(message, localizedMessageName, null, rootCause);
    }

    public LocalizedException(String message, String localizedMessageName, Object[] parameters, Throwable rootCause)
    {
        // The standard message and cause are set first; the key and parameters are stored
        // afterwards, and either may be null.
        this(message, rootCause);
        this.localizedMessageName = localizedMessageName;
        this.parameters = parameters;
    }
    
    public String getLocalizedMessageName()
    {
        return localizedMessageName;
    }
    
    public Object[] getLocalizedMessageParameters()
    {
        return parameters;
    }
}
