/*
 * Base exception for this framework's public API, built on LocalizedException. Each of its eight
 * constructors only passes its arguments to the LocalizedException constructor of the same shape.
 * They combine a plain message, a localized message name, message parameters and a root cause in
 * different ways.
 */
package com.dorvavia.orchid;

import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.LocalizedException;

@PublicApi
public class OrchidException
    extends LocalizedException
{
    public OrchidException(String message)
    {
        super(message);
    }

    public OrchidException(Throwable rootCause)
    {
        super(rootCause);
    }   
    
    public OrchidException(String message, Throwable rootCause)
    {
        super(message, rootCause);
    }

    /**
     * This form supplies no plain message at this level, only the cause and the localized message
     * name.
     */
    public OrchidException(Throwable rootCause, String localizedMessageName)
    {
        super(rootCause, localizedMessageName);
    }
    
    public OrchidException(String message, String localizedMessageName)
    {
        super(message, localizedMessageName);
    }
    
    public OrchidException(String message, String localizedMessageName,
            Object[] parameters) 
    {
        super(message, localizedMessageName, parameters);
    }
    
    public OrchidException(String message, String localizedMessageName, 
            Throwable rootCause) 
    {
        super(message, localizedMessageName, rootCause);
    }

    /**
     * The fullest form; every other constructor is a subset of these four arguments.
     */
    public OrchidException(String message, String localizedMessageName,
            Object[] parameters, Throwable rootCause) 
    {
        super(message, localizedMessageName, parameters, rootCause);
    }
}
