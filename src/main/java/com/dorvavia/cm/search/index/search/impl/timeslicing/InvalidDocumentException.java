/*
 * Unchecked exception for documents that cannot be turned into time entries.
 */
package com.dorvavia.cm.search.index.search.impl.timeslicing;

public class InvalidDocumentException extends RuntimeException {
    public InvalidDocumentException(String message) {
        super(message);
    }
}
