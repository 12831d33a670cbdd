/*
 * Runs the shared ApplicationComponentTestApi checks against an LRUSynchronizedUpdateCache created
 * with the default module and component names.
 */
package com.dorvavia.cache;

import com.dorvavia.application.ApplicationComponentTestApi;

public class LRUSynchronizedUpdateCacheTest extends ApplicationComponentTestApi
{
    LRUSynchronizedUpdateCache synchronizedUpdateCache;

    public LRUSynchronizedUpdateCacheTest()
    {
        // The modifier sets maxSize to 666 on any CacheSettings object it is handed and leaves
        // other property objects untouched.
        setModifier(new PropertiesModifier() {
            public void modify(Object properties)
            {
                if (properties instanceof CacheSettings) {
                    ((CacheSettings) properties).setMaxSize(666);
                }
            }
        });
    }

    protected void setUp() throws Exception
    {
        synchronizedUpdateCache = new LRUSynchronizedUpdateCache();

        super.setApplicationComponent(synchronizedUpdateCache);
    }

    /**
     * Overridden with an empty body, so the inherited names test does nothing for this component.
     */
    @Override
    public void testNames() throws Exception
    {
    }
}
