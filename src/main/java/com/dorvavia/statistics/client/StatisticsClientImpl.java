/*
 * Extends the thin-client component with lazily created page-view support: the first
 * getPageViewsManager call on a running service builds a DefaultPageViewsManager over the
 * ThinManager, wraps it in a PageViewsUpdater run on its own thread, and registers three managed
 * beans. Creation and the running check share the base class's state-change mutex, so concurrent
 * first calls build only one set. Before the thin part is destroyed, the updater thread is
 * interrupted if it was ever started.
 */
package com.dorvavia.statistics.client;

import com.dorvavia.application.ApplicationNotRunningException;
import com.dorvavia.application.InitFailedException;
import com.dorvavia.application.management.StandardDescriptiveManagedBean;
import com.dorvavia.common.lang.DorvaviaThread;
import com.dorvavia.management.DetailLevel;
import com.dorvavia.statistics.pageviews.PageViewsManager;
import com.dorvavia.statistics.pageviews.impl.DefaultPageViewsManager;
import com.dorvavia.statistics.pageviews.impl.PageViewsUpdater;
import com.dorvavia.statistics.thinclient.impl.ThinClientACImpl;

public class StatisticsClientImpl
    extends ThinClientACImpl
{
    /**
     * Null until the first successful getPageViewsManager; this field and the two below are set
     * together under the state-change mutex.
     */
    private DefaultPageViewsManager _pageViewsManager;
    private PageViewsUpdater _pageViewsUpdater;
    private DorvaviaThread _updateThread;
    
    public StatisticsClientImpl(String moduleName, String componentName)
    {
        super(moduleName, componentName, "Will always be serving when initialized, " +
                "serving from local cache if disconnected.",
            new StatisticsServerUrl());
    }

    /**
     * Get the PageViewsManager of this service, creating it on first use
     * together with its updater thread and managed beans.
     *
     * @throws ApplicationNotRunningException if the service is not running
     */
    public PageViewsManager getPageViewsManager()
        throws ApplicationNotRunningException 
    {
        synchronized (getStateChangeMutex()) {
            // Checked while holding the mutex and before anything is created, so a service that is
            // not running gets the exception and no thread or beans.
            ensureStateRunning();

            if(null == _pageViewsManager) {
                _pageViewsManager = 
                    new DefaultPageViewsManager(getThinManager());
                _pageViewsUpdater = new PageViewsUpdater(_pageViewsManager);
                // Runs the updater until interrupted on destroy.
                _updateThread = 
                    new DorvaviaThread(_pageViewsUpdater, 
                            "Statistics Page Views Updater");
                _updateThread.start();

                // The manager's and updater's statistics are registered at INFO detail and the
                // manager's settings at CONFIG, each under its own name.
                addManagedBean(new StandardDescriptiveManagedBean(
                        null, 
                        _pageViewsManager.getPageViewsManagerStatistics(),
                        DetailLevel.INFO,
                        null, "PageViewsManager"));

                addManagedBean(new StandardDescriptiveManagedBean(
                        null, 
                        _pageViewsUpdater.getPageViewsUpdaterStatistics(),
                        DetailLevel.INFO,
                        null, "PageViewsUpdater"));

                addManagedBean(new StandardDescriptiveManagedBean(
                        null, 
                        _pageViewsManager.getPageViewsManagerSettings(),
                        DetailLevel.CONFIG,
                        null, "PageViewsManagerSettings"));
            }
            return _pageViewsManager;
        }
    }
    
    @Override
    protected void doInitAfterThinInit() throws InitFailedException
    {
        // no extra init
    }

    @Override
    protected void doBeforeThinDestroy()
    {
        // Null when page views were never requested, so there is no thread to stop.
        if (null != _updateThread) {
            _updateThread.interrupt();
        }
    }
}
