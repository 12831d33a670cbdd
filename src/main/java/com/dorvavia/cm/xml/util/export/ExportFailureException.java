/*
 * Unchecked exception through which every exporter here reports failure, usually wrapping a
 * CMException or IOException as its cause.
 */
package com.dorvavia.cm.xml.util.export;

import java.util.logging.Logger;

public class ExportFailureException extends RuntimeException {
    final protected static String CLASS = ExportFailureException.class
            .getName();

    protected static Logger logger = Logger.getLogger(CLASS);

    public ExportFailureException(String message, Exception cause) {
        super(message, cause);
    }

    public ExportFailureException(String message) {
        super(message);
    }
}
