/*
 * Signals that a configuration value could not be read or converted, carrying a message and
 * optionally the underlying cause.
 */
package com.dorvavia.pear.config;

import com.dorvavia.pear.CreateException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
@SuppressWarnings("serial")
public class ConfigReadException extends CreateException
{
    public ConfigReadException(String message)
    {
        super(message);
    }

    public ConfigReadException(String message, Throwable wrapped)
    {
        super(message, wrapped);
    }
}
