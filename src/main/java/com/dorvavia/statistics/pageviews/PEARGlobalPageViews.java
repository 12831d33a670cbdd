/*
 * Wraps the GlobalPageViews singleton so it can be driven by configuration and management calls.
 * Each constructor runs configure, which binds to the shared instance, applies the configured
 * update interval and stores the name. start, stop and isRunning then delegate to that instance.
 * Because every instance wraps the same singleton, they all control one updater thread, and the
 * most recently configured interval applies.
 */
package com.dorvavia.statistics.pageviews;

import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.logging.Logger;

@PublicApi
public class PEARGlobalPageViews implements PEARGlobalPageViewsMBean
{

    private static String CLASS = PEARGlobalPageViews.class.getName();
    private static final Logger logger = Logger.getLogger(GlobalPageViews.class.getName());

    GlobalPageViews wrapped;
    String name;

    public PEARGlobalPageViews(ConfigRead config)
    {
        logger.entering(CLASS, "PEARGlobalPageViews", new Object[] {config});

        // The finally block logs the exit even when configure throws.
        try
        {
            configure(config);
        }
        finally
        {
            logger.exiting(CLASS, "PEARGlobalPageViews");
        }

    }

    public PEARGlobalPageViews(ConfigRead config, PEARStatisticsPageViews views)
    {
        logger.entering(CLASS, "PEARGlobalPageViews", new Object[] {config});

        try
        {
            configure(config);
        }
        finally
        {
            logger.exiting(CLASS, "PEARGlobalPageViews");
        }

    }

    public PEARGlobalPageViews(ConfigRead config, Object[] deps)
    {
        logger.entering(CLASS, "PEARGlobalPageViews", new Object[] {config});

        try
        {
            configure(config);
        }
        finally
        {
            logger.exiting(CLASS, "PEARGlobalPageViews");
        }
    }

    public void configure(ConfigRead config)
    {
        // This must be assigned before setUpdateInterval, which delegates to wrapped.
        wrapped = GlobalPageViews.getInstance();
        setUpdateInterval(config.getInt("updateInterval"));
        name = config.getString("name");
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public boolean isRunning()
    {
        return wrapped.isRunning();
    }

    @Override
    public void start()
    {
        wrapped.start();
    }

    @Override
    public void stop()
    {
        wrapped.stop();
    }

    public void setUpdateInterval(int interval)
    {
        wrapped.setUpdateInterval(interval);
    }

}
