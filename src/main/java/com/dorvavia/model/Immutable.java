package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Marks that a class is immutable. You must be able to hand out references
 * to immutable objects to clients that will modify the state of that object
 * without affecting the referenced object.
 */
@PublicApi
public interface Immutable {
    /**
     * Implementations must compare and hash by state, so equal copies are interchangeable.
     */
    public boolean equals(Object o);
    public int hashCode();
}
