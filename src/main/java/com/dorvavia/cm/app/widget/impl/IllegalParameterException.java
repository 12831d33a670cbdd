/*
 * Checked exception carrying only a message, with no cause attached.
 */
package com.dorvavia.cm.app.widget.impl;

public class IllegalParameterException extends Exception {
    public IllegalParameterException(String string) {
        super(string);
    }
}
