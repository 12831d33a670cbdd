package com.dorvavia.mail;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Thrown by a ContentProvider that has no content for a recipient's parameter; a permanent error for those recipients.
 */
@PublicApi
public class NoContentForParameterException extends Exception
{
    private final String parameter;

    public NoContentForParameterException(String message, String parameter)
    {
        super(message);
        this.parameter = parameter;
    }

    public String getParameter()
    {
        return parameter;
    }
}
