package com.dorvavia.indexer;

/**
 * Thrown when the index configuration is not valid.
 *
 */
public class InvalidIndexException extends RuntimeException {
    
    private static final long serialVersionUID = 1363582359375581754L;

    /**
     * Unchecked, so callers need not declare or catch it.
     */
    public InvalidIndexException(String msg) {
        super(msg);
    }
}
