package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Thrown when XML for a model holds attributes its type doesn't know.
 */
@PublicApi
public class UnknownAttributeException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public UnknownAttributeException(String message)
    {
        super(message);
    }
}
