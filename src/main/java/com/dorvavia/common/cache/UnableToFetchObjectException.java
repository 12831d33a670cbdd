/*
 * Unchecked wrapper for a failure that kept a provider from returning its value.
 */
package com.dorvavia.common.cache;

public class UnableToFetchObjectException extends RuntimeException {

    public UnableToFetchObjectException(Throwable e) {
        super(e);
    }

}
