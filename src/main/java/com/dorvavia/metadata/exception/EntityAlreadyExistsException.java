package com.dorvavia.metadata.exception;

/**
 * Checked exception: an entity with the given external id exists already.
 */
public class EntityAlreadyExistsException extends Exception {
    public EntityAlreadyExistsException() {
    }
}
