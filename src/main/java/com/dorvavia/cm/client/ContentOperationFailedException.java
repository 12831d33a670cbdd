/*
 * A CMException subtype that callers can catch apart from other CMExceptions. Each constructor
 * forwards its arguments unchanged to the CMException constructor of the same shape, so message,
 * cause, key and parameters behave the same.
 */
package com.dorvavia.cm.client;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * A class of CMExceptions that are constructed deliberately. 
 *
 */
@PublicApi
public class ContentOperationFailedException extends CMException {

    public ContentOperationFailedException(String string) {
        super(string);
    }

    public ContentOperationFailedException(Throwable rootCause) {
        super(rootCause);
    }

    public ContentOperationFailedException(String string, Throwable rootCause) {
        super(string, rootCause);
    }

    public ContentOperationFailedException(Throwable rootCause, String msgKey) {
        super(rootCause, msgKey);
    }

    public ContentOperationFailedException(String msg, String msgKey) {
        super(msg, msgKey);
    }

    /**
     * msgParams is an explicit array here, and it is passed as the whole varargs array to
     * CMException, not wrapped as a single element.
     */
    public ContentOperationFailedException(String msg,
                                           String msgKey,
                                           Object[] msgParams) {
        super(msg, msgKey, msgParams);
    }

    public ContentOperationFailedException(String msg, String msgKey, Throwable rootCause) {
        super(msg, msgKey, rootCause);
    }

    public ContentOperationFailedException(String msg, String msgKey,
                                           Object[] msgParams, Throwable rootCause) {
        super(msg, msgKey, msgParams, rootCause);
    }

}
