package com.dorvavia.cache;

import com.dorvavia.common.lang.ObjectUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Represents a key in a cache. The key consists of an owning Class object and a
 * normal key object. The owning Class object enables several components to use
 * the same underlying cache while maintaining different key spaces.
 * <p>
 * The owning class object MUST be non-null; the key object may be null.
 */
@PublicApi
public class CacheKey
{
    Class _keyOwner;
    Object _key;

    public CacheKey(Class keyOwner, Object key) throws IllegalArgumentException
    {
        if (keyOwner == null) {
            throw new IllegalArgumentException(
                    "Can't create cache key without owning class");
        }
        _keyOwner = keyOwner;
        _key = key;
    }

    public int hashCode()
    {
        // A null key adds 0, so the hash is then the owner's hash alone. Keys that are equal under
        // one owner always hash alike, as equals requires.
        return (_key != null ? _key.hashCode() : 0) + _keyOwner.hashCode();
    }

    public boolean equals(Object o)
    {
        if (o instanceof CacheKey) {
            CacheKey other = (CacheKey) o;
            // The owner must match first. ObjectUtil.equals compares the keys and handles a null
            // key on either side.
            return _keyOwner.equals(other._keyOwner)
                    && ObjectUtil.equals(_key, other._key);
        } else {
            return false;
        }
    }

    public String toString()
    {
        return "<class='" + _keyOwner.getName() + "', key='" + _key + "'>";
    }
}
