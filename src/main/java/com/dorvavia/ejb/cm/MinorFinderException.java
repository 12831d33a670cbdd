/*
 * FinderException subtype whose two-argument constructor builds with the message and then attaches
 * the underlying FinderException as cause through initCause.
 */
package com.dorvavia.ejb.cm;

import javax.ejb.FinderException;

public class MinorFinderException extends FinderException {
    private static final long serialVersionUID = 1L;
    
    public MinorFinderException() {
    }

    public MinorFinderException(String msg) {
        super(msg);
    }
    
    public MinorFinderException(String msg, FinderException cause) {
        super(msg);
        initCause(cause);
    }
    
}
