/*
 * Checked exception for an entity that still has children; its constructors only forward an
 * optional message and cause to Exception.
 */
package com.dorvavia.metadata.exception;

public class EntityHasChildrenException extends Exception {
    public EntityHasChildrenException() {
    }

    public EntityHasChildrenException(String message) {
        super(message);
    }

    public EntityHasChildrenException(Throwable cause) {
        super(cause);
    }

    public EntityHasChildrenException(String message, Throwable cause) {
        super(message, cause);
    }
}
