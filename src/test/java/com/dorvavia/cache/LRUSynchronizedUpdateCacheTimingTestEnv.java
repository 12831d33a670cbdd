/*
 * Timing tests that run a real LRUSynchronizedUpdateCache against a mocked Application and check
 * soft-timeout behaviour with wall-clock sleeps. setUp must stub the application before calling
 * init, because init builds the cache the tests use. Each test works on its own key and puts a
 * value with a 5000 ms soft timeout. It then checks what get returns before and after that period,
 * asserting elapsed times so a blocking get shows up as a failure.
 */
package com.dorvavia.cache;

import com.dorvavia.application.Application;
import com.dorvavia.application.Hostname;
import com.dorvavia.management.ManagedBeanName;
import com.dorvavia.management.ManagedBeanRegistry;
import com.dorvavia.test.common.TestBaseMockito;

import org.mockito.Matchers;
import org.mockito.Mock;
import org.mockito.Mockito;

public class LRUSynchronizedUpdateCacheTimingTestEnv extends TestBaseMockito
{
    private LRUSynchronizedUpdateCache target;
    @Mock private Application app;
    @Mock private ManagedBeanRegistry mr;
    @Mock private Hostname hn;
    
    public void test_cache_with_timeout() throws Exception
    {
        CacheKey cacheKey = new CacheKey(
                LRUSynchronizedUpdateCacheTimingTestEnv.class, "SyncCacheTimeout");

        String value = "ShouldExist";

        long start = System.currentTimeMillis();

        // Soft timeout of 5000; after the 2000 ms sleep the entry is still fresh, and the
        // elapsed-time assertion fails if get blocked.
        target.put(cacheKey, value, 5000);

        Thread.sleep(2000);

        long middle = System.currentTimeMillis();

        Object object = target.get(cacheKey);

        long end = System.currentTimeMillis();

        assertTrue("Test took too long (took " + (end - start) + "ms total, "
                + (end - middle) + "ms for get)", (end - start) < 5000);

        assertSame("Wrong expected value: " + object, value, object);

        // Another 5000 ms brings the total to about 7000, past the soft timeout, so the first get
        // afterwards is expected to return null.
        Thread.sleep(5000);

        // The message prints object, which still holds the value from the earlier get, not the
        // result being checked.
        assertNull(
                "Cache is not null: '"
                        + object
                        + "' although timeout has expired", target
                        .get(cacheKey));

        // 2nd get does not result in blocking as the value has already expired,
        // we just keep serving up the same value.

        object = target.get(cacheKey);

        assertSame(
                "Subsequent call should return expired value: "
                        + object + "", value, object);

    }

    public void test_cache_with_multiple_put() throws Exception
    {
        CacheKey cacheKey = new CacheKey(
                LRUSynchronizedUpdateCacheTimingTestEnv.class, "SyncCacheTimeoutMultiPut");

        String value = "ShouldExist";

        long start = System.currentTimeMillis();

        target.put(cacheKey, value, 5000);

        long afterPut = System.currentTimeMillis();

        // A 3000 ms sleep leaves about 2000 ms of the 5000 ms soft timeout, so the get should
        // still see the first value.
        Thread.sleep(3000);

        long middle = System.currentTimeMillis();

        Object object = target.get(cacheKey);

        long end = System.currentTimeMillis();

        assertTrue("Test took too long (took " + (end - start) + "ms total, "
                + (end - middle) + "ms for get, " + (afterPut - start)
                + "ms for put)", (end - start) < 5000);

        assertSame("Wrong value in cache: " + object, value, object);

        String value2 = "newValue";

        // Putting while the entry is still fresh replaces it at once, and the next get must return
        // the new string.
        target.put(cacheKey, value2, 5000);

        object = target.get(cacheKey);

        assertSame("Wrong value in cache: " + object, value2, object);
    }

    public void setUp() throws Exception
    {
        super.setUp();
        target = new LRUSynchronizedUpdateCache();
        // Returning target for any name lets the check in LRUSynchronizedUpdateCache.init, that
        // the application contains this component, succeed.
        Mockito.when(app.getApplicationComponent(Matchers.anyString())).thenReturn(target);
        Mockito.when(app.getManagedBeanRegistry()).thenReturn(mr);
        Mockito.when(app.getHostname()).thenReturn(hn);
        Mockito.when(app.getName()).thenReturn("dorvavia");
        // The registry, hostname and name stubs give fixed answers to calls on the mocked
        // application, so init can complete.
        Mockito.when(mr.registerManagedBean(Matchers.any(ManagedBeanName.class), Matchers.anyObject(), Matchers.any(Class.class))).thenReturn(true);
        Mockito.when(hn.getDomainlessHostname()).thenReturn("localhost");
        // init must come after all the stubs because it runs doInit, which builds the cache every
        // test uses.
        target.init(app);
    }
}
