package com.dorvavia.common;

/**
 * Interface for classes that can instantiate other classes.
 */
public interface Factory<T>
{
    /**
     * Create an object.
     */
    public T create();
}
