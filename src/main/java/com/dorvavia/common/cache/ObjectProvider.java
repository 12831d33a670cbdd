/*
 * Supplies a value on demand; failures surface as UnableToFetchObjectException.
 */
package com.dorvavia.common.cache;

public interface ObjectProvider<T> {
    T fetch() throws UnableToFetchObjectException;
}
