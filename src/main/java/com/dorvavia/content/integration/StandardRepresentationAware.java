/*
 * Callback interface for objects that accept a representation of type T.
 */
package com.dorvavia.content.integration;

public interface StandardRepresentationAware<T> {

    void applyRepresentation(T representation);

}
