/*
 * Pins down CacheKey's contract. hashCode is the key hash plus the owner class hash, and equals
 * needs the same owner and an equal key. The tests also cover null keys, null and non-CacheKey
 * arguments to equals, rejection of a null owner and the fixed toString format.
 */
package com.dorvavia.cache;

import com.dorvavia.test.common.TestBase;

public class CacheKeyTest extends TestBase
{
    public CacheKeyTest(String name)
    {
        super(name);
    }

    public void setUp() throws Exception
    {
        super.setUp();
    }

    public void tearDown()
    {
    }

    public void testHashCodeIsSumOfComponentHashCodes()
    {
        String key = "my nifty key";
        Class klass = getClass();

        CacheKey target = new CacheKey(klass, key);
        // For a String key k and class c the expected value is k.hashCode() + c.hashCode(); int
        // overflow wraps the same way on both sides of the comparison.
        assertEquals(key.hashCode() + klass.hashCode(), target.hashCode());
    }

    public void testHashCodeForNullKeyIs0()
    {
        Class klass = getClass();

        CacheKey target = new CacheKey(klass, null);
        // A null key contributes 0, so the hash equals the owner class hash alone.
        assertEquals(klass.hashCode(), target.hashCode());
    }

    public void testCacheKeyEqualsSelf()
    {
        String key = "my nifty key";
        Class klass = getClass();

        CacheKey target = new CacheKey(klass, key);
        assertEquals(target, target);
    }

    public void testCacheKeyEqualsCacheKeyWithSameClassAndKey()
    {
        String key = "my nifty key";
        Class klass = getClass();

        assertEquals(new CacheKey(klass, key), new CacheKey(klass, key));
    }

    public void testCacheKeyNotEqualToCacheKeyWithDifferentKey()
    {
        String key1 = "my nifty key";
        String key2 = "my other key";
        Class klass = getClass();

        CacheKey cacheKey1 = new CacheKey(klass, key1);
        CacheKey cacheKey2 = new CacheKey(klass, key2);

        assertFalse(cacheKey1.equals(cacheKey2));
    }

    public void testCacheKeyNotEqualToNullKey()
    {
        String key = "my nifty key";
        Class klass = getClass();

        CacheKey cacheKey1 = new CacheKey(klass, key);
        CacheKey cacheKey2 = null;

        // Passing null exercises the instanceof check, which is false for null, so equals returns
        // false rather than throwing.
        assertFalse(cacheKey1.equals(cacheKey2));
    }

    public void testCacheKeyNotEqualToNonCacheKey()
    {
        String key = "my nifty key";
        Class klass = getClass();

        CacheKey cacheKey1 = new CacheKey(klass, key);

        assertFalse(cacheKey1.equals(key));
    }

    public void testCacheKeyWithNullKeyNotEqualToOtherCacheKeyWithoutNull()
    {
        String key = "my nifty key";
        Class klass = getClass();

        CacheKey cacheKey1 = new CacheKey(klass, null);
        CacheKey cacheKey2 = new CacheKey(klass, key);

        // Only the key differs, null against a string, so the result depends on ObjectUtil.equals
        // handling a null first argument.
        assertFalse(cacheKey1.equals(cacheKey2));
    }

    public void testCacheKeyWithNullClassGivesError()
    {
        String key = "my nifty key";

        try {
            new CacheKey(null, key);
            // Reaching fail() means the constructor accepted a null owner; the expected
            // IllegalArgumentException jumps past it.
            fail();
        } catch (IllegalArgumentException expected) {
            // pass
        }
    }

    public void testToStringContainsKeyAndClass()
    {
        CacheKey cacheKey = new CacheKey(Object.class, "my key");
        // The owner is printed through Class.getName, hence java.lang.Object, and the key through
        // string concatenation.
        assertEquals("<class='java.lang.Object', key='my key'>", cacheKey
                .toString());
    }
}
