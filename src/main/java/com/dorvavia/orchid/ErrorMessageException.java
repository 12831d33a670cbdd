/*
 * Public subtype of OrchidException that adds no state or behavior. Each constructor hands its
 * arguments unchanged to the OrchidException constructor of the same shape. Callers can therefore
 * throw a distinct type while keeping the same choice of plain message, localized message name,
 * parameters and root cause.
 */
package com.dorvavia.orchid;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class ErrorMessageException extends OrchidException
{
    public ErrorMessageException(String message)
    {
        super(message);
    }

    public ErrorMessageException(Throwable rootCause)
    {
        super(rootCause);
    }

    public ErrorMessageException(String message, Throwable rootCause)
    {
        super(message, rootCause);
    }

    /**
     * Here the root cause comes first, unlike the three- and four-argument forms, where it comes
     * last.
     */
    public ErrorMessageException(Throwable rootCause, String localizedMessageName)
    {
        super(rootCause, localizedMessageName);
    }

    public ErrorMessageException(String message, String localizedMessageName)
    {
        super(message, localizedMessageName);
    }

    /**
     * The parameters array is handed on as given, together with the localized message name.
     */
    public ErrorMessageException(String message, String localizedMessageName, Object[] parameters)
    {
        super(message, localizedMessageName, parameters);
    }

    public ErrorMessageException(String message, String localizedMessageName, Throwable rootCause)
    {
        super(message, localizedMessageName, rootCause);
    }

    public ErrorMessageException(String message, String localizedMessageName, Object[] parameters, Throwable rootCause)
    {
        super(message, localizedMessageName, parameters, rootCause);
    }

}
