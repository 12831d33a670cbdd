package com.dorvavia.ejb.cm;

import java.io.Serializable;

/**
 * Indicates that an error has occurred during an attempted attribute Id synchronization.
 */
public class AttributeIdSynchronizationException
    extends Exception
    implements Serializable
{
    /**
     * Exception is already Serializable, so implementing Serializable again adds nothing; the
     * explicit UID fixes the serial form.
     */
    private static final long serialVersionUID = 1L;

    public AttributeIdSynchronizationException( String string ) {
        super(string);
    }    
}
