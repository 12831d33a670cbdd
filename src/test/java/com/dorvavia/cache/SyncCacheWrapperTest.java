/*
 * Tests SyncCacheWrapper.release over a SyncCache backed by a 100-entry LRU store. It uses 100 ms
 * soft timeouts and 200 ms sleeps to push the entry past expiry before and after the release.
 */
package com.dorvavia.cache;

import com.dorvavia.render.cache.LRUCacheWrapper;
import com.dorvavia.render.cache.SyncCache;
import com.dorvavia.test.common.TestBase;

public class SyncCacheWrapperTest extends TestBase
{
    SyncCacheWrapper _target;

    LRUCacheWrapper lruCache = new LRUCacheWrapper(100);

    long maxWaitForRenderMs = 10000;

    long defaultSoftTTL = 5000;

    long defaultHardTTL = Long.MAX_VALUE;

    CacheKey _key = new CacheKey(SyncCacheWrapperTest.class, "CACHE-KEY");

    protected void setUp() throws Exception
    {
        super.setUp();
        _target = new SyncCacheWrapper(new SyncCache(lruCache,
                maxWaitForRenderMs, defaultSoftTTL, defaultHardTTL));
    }

    public void testReleaseShouldReleaseWriteLockAndReturnOldValue()
            throws Exception
    {
        String value = "ShouldExist";

        _target.put(_key, value, 100);
        Object object = _target.get( _key);
        assertSame("Wrong value in cache: " + object, value, object);

        Thread.sleep(200);
        object = _target.get( _key);
        // Past the 100 ms soft timeout, the first get returns null, and the get that follows right
        // after returns the stale value.
        assertNull("Wrong value in cache: " + object, object);

        object = _target.get( _key);
        assertSame("Wrong value in cache: " + object, value, object);

        // release returns the stored value and puts it again with a new 100 ms soft timeout. After
        // another 200 ms, the first get therefore returns null again.
        object = _target.release( _key, 100);
        assertEquals(object, value);

        Thread.sleep(200);
        object = _target.get( _key);
        assertNull("Wrong value in cache: " + object, object);
    }
}
