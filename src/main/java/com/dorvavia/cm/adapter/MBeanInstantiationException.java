/*
 * Checked exception that only carries a message together with the cause of the failure.
 */
package com.dorvavia.cm.adapter;

public class MBeanInstantiationException extends Exception {

    private static final long serialVersionUID = -604672510050601318L;

    public MBeanInstantiationException(String message, Throwable cause) {
        super(message, cause);
    }
}
