package com.dorvavia.metadata.exception;

/**
 * Checked exception: the taxonomy object asked for does not exist.
 */
public class ObjectNotFoundException extends Exception {
    public ObjectNotFoundException() {
    }
}
