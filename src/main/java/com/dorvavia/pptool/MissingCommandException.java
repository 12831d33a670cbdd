/*
 * Unchecked exception thrown when no command word follows the options; PpTool catches it and
 * prints the help text.
 */
package com.dorvavia.pptool;

public class MissingCommandException extends RuntimeException {
    public MissingCommandException(String string) {
        super(string);
    }
}
