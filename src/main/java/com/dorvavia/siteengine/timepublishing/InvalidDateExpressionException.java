/*
 * Checked exception thrown when a date expression cannot be parsed into date spans.
 */
package com.dorvavia.siteengine.timepublishing;

public class InvalidDateExpressionException extends Exception {
    public InvalidDateExpressionException() {
        super();
    }

    public InvalidDateExpressionException(Throwable cause) {
        super(cause);
    }
}
