package com.dorvavia.siteengine.dispatcher;

import com.dorvavia.common.lang.DisposableThreadLocal;
import com.dorvavia.siteengine.model.TopModel;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class SiteEngine
{
    /**
     * Per-thread holders: a value set on one thread is not seen by other threads.
     */
    private static final DisposableThreadLocal currentApplication = new DisposableThreadLocal();

    private static final DisposableThreadLocal<TopModel> currentTopModel = new DisposableThreadLocal<TopModel>();

    /**
     * Finds the current SiteEngineApplication instance.
     */
    public static SiteEngineApplication getApplication()
    {
        // Only setApplication writes this private holder, and it accepts only
        // SiteEngineApplication, so this cast cannot fail.
        return (SiteEngineApplication) currentApplication.get();
    }

    /**
     * Set the SiteEngineApplication to be returned by
     * <code>getApplication()</code> for the current thread.
     */
    public static void setApplication(SiteEngineApplication siteEngineApplication)
    {
        currentApplication.set(siteEngineApplication);
    }

    /**
     * Set the top model to be returned by getTopModel unless overridden by another value.
     */
    public static void setTopModel(TopModel topModel)
    {
        currentTopModel.set(topModel);
    }

    /**
     * Retrieve the current TopModel instance set for the current thread.
     */
    public static TopModel getTopModel()
    {
        return currentTopModel.get();
    }
}
