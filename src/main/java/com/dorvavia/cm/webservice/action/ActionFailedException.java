/*
 * Unchecked wrapper thrown when an action fails with an exception it does not map to a response
 * itself.
 */
package com.dorvavia.cm.webservice.action;

/**
 * Failed in #perform actions.
 */
public class ActionFailedException extends RuntimeException {

    public ActionFailedException(String string, Throwable e) {
        super(string, e);
    }

}
