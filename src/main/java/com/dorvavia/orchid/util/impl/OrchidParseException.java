/*
 * Wraps a parse failure as an OrchidException, carrying a message, a root cause, or both, each
 * passed unchanged to the matching superclass constructor.
 */
package com.dorvavia.orchid.util.impl;

import com.dorvavia.orchid.OrchidException;

/**
 * A XML and XSL problem exception
 */
public class OrchidParseException extends OrchidException
{
  public OrchidParseException(String message) 
    {
        super(message);
    }
    
    public OrchidParseException(Throwable rootException) 
    {
        super(rootException);
    }
    
    public OrchidParseException(
      final String message,
      final Throwable rootException) 
    {
        super(message, rootException);
    }
}
