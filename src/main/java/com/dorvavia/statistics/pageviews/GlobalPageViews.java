/*
 * Keeps a process-wide registry that maps an analyzer name and a TimeResolution to the PageViews
 * holding that pair's counts. A background thread periodically asks every registered PageViews to
 * update its statistics. Registration replaces the volatile map with a fresh copy, so lookups,
 * view fan-out and the updater can iterate it without locks. start and stop manage the single
 * updater thread, and waitForUpdate lets a caller block until an update cycle has passed.
 */
package com.dorvavia.statistics.pageviews;

import com.dorvavia.common.lang.DorvaviaThread;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

@PublicApi
public class GlobalPageViews
{

    private static final String CLASS = GlobalPageViews.class.getName();
    private static final Logger logger = Logger.getLogger(GlobalPageViews.class.getName());

    /**
     * getInstance creates this lazily and setInstance can swap it; both synchronize on the class.
     */
    private static GlobalPageViews instance;

    /**
     * Copy-on-write: once published, a map is never modified, only replaced as a whole under the
     * instance lock, so readers always see a complete map. The inner per-resolution maps are
     * copied in the same way.
     */
    private volatile Map pageViewsByAnalyzer                 = new HashMap();
    /**
     * Returned for any analyzer and resolution pair that has nothing registered, so all such
     * lookups share this one in-memory instance.
     */
    private PageViews defaultPageViews  = new DefaultPageViews();

    Thread updateThread;
    private int updateInterval = 60;
    /**
     * These two monitors serve only the notifyAll and wait handshakes between the updater loop and
     * waitForUpdate.
     */
    private Object updateStartNotifier = new Object();
    private Object updateFinishedNotifier = new Object();

    public static synchronized GlobalPageViews getInstance()
    {
        if(instance == null)
            instance = new GlobalPageViews();

        return instance;
    }

    /**
     * Sets or replaces the current instance with instance. This method is static and will affect the result
     * of {@link #getInstance()} used by any object in the same classloader.
     * 
     * @param instance
     *            GlobalPageViews object that will be set.
     */
    static synchronized void setInstance(GlobalPageViews instance) {
        GlobalPageViews.instance = instance;
    }

    public void registerPageViews(PageViews pageViews, String analyzerName, TimeResolution resolution)
    {
        logger.logp(Level.CONFIG, CLASS, "registerPageViews", "Registering pageviews "
                + "for " + analyzerName + " (" + resolution + ")");

        synchronized (this)
        {
            // The outer map and the analyzer's inner map are both copied before the put, since a
            // reader may still be iterating the published ones. Registering the same analyzer and
            // resolution again replaces the earlier PageViews.
            Map byAnalyzer = new HashMap(pageViewsByAnalyzer);
            Map pageViewsByResolution = (Map) byAnalyzer.get(analyzerName);

            if (pageViewsByResolution == null)
                pageViewsByResolution = new HashMap();
            else
                pageViewsByResolution = new HashMap(pageViewsByResolution);

            pageViewsByResolution.put(resolution, pageViews);
            byAnalyzer.put(analyzerName, pageViewsByResolution);
            // This single volatile write publishes the finished copy in one step.
            pageViewsByAnalyzer = byAnalyzer;
        }
    }

    public PageViews getPageViews(String analyzerName, TimeResolution resolution)
    {
        PageViews hitCounts = null;
        // The volatile field is read once here, so both lookups use the same snapshot.
        Map pageViewsByResolution = (Map) pageViewsByAnalyzer.get(analyzerName);
        if (pageViewsByResolution != null)
            hitCounts = (PageViews) pageViewsByResolution.get(resolution);

        if (hitCounts == null)
            hitCounts = defaultPageViews;

        return hitCounts;
    }

    public void pageViewed(String analyzerName, String path, String id)
    {
        Map pageViewsByResolution = (Map) pageViewsByAnalyzer.get(analyzerName);
        // Each view goes to every resolution registered for the analyzer, so an hourly and a daily
        // counter both receive it. A view for an unknown analyzer name is dropped.
        if (pageViewsByResolution != null && pageViewsByResolution.isEmpty()==false) {
            for (Iterator pageViewIterator = pageViewsByResolution.keySet().iterator(); pageViewIterator.hasNext();) {
                PageViews views = (PageViews)pageViewsByResolution.get(pageViewIterator.next());

                views.pageViewed(path, id);
            }
        }
    }

    class StatisticsUpdater implements Runnable
    {

        @Override
        public void run()
        {

            logger.log(Level.FINE, "Statistics thread started. Will update statistics every " + updateInterval + " seconds.");

            try
            {
                while (true)
                {
                    synchronized(updateStartNotifier) {
                        // Signals waitForUpdate callers that a cycle is starting. Because this
                        // comes before the update, a woken waiter then waits for the matching
                        // finish signal.
                        updateStartNotifier.notifyAll();
                    }

                    // The interval is read again on each cycle, so setUpdateInterval takes effect
                    // on the next pass. An interval of 0 or less skips the update but keeps the
                    // loop running at the 1000 ms floor: 60 gives a 60000 ms sleep, and -5 gives
                    // 1000 ms.
                    long sleepTime = updateInterval * 1000;

                    if (updateInterval > 0)
                        updateAllPageViews();

                    // Catches an interrupt flag set while updating, when no InterruptedException
                    // is thrown because the thread is not sleeping.
                    if (Thread.currentThread().isInterrupted())
                    {
                        logger.log(Level.INFO, "Page view updater thread interrupted, shutting down.");

                        break;
                    }

                    synchronized(updateFinishedNotifier) {
                        updateFinishedNotifier.notifyAll();
                    }

                    Thread.sleep(Math.max(sleepTime, 1000));
                }
            }
            catch (InterruptedException ie)
            {
                String message = "Page view updater thread interrupted, shutting down";
                logger.logp(Level.INFO, CLASS, "run", message);
            }
            catch (RuntimeException e)
            {
                // Any RuntimeException ends the thread. isRunning then returns false, and a later
                // start creates a new thread.
                logger.log(Level.WARNING, "An exception occurred in statistics updater: " + e.getMessage(), e);
            }
        }
    }

    public void updateAllPageViews()
    {
        logger.logp(Level.FINE, CLASS, "run", "Updating pageviews statistics");

        // The key set comes from a snapshot that is never modified, so iterating it cannot clash
        // with a concurrent registration.
        for (Iterator analyzers = pageViewsByAnalyzer.keySet().iterator(); analyzers.hasNext();)
        {
            String analyzerName = (String) analyzers.next();

            logger.logp(Level.FINE, CLASS, "run", "Updating all resolutions for analyzer " + analyzerName);

            Map pageViewsByResolution = (Map) pageViewsByAnalyzer.get(analyzerName);

            if (pageViewsByResolution != null)
            {
                for (Iterator pageViewsIterator = pageViewsByResolution.keySet().iterator(); pageViewsIterator.hasNext();)
                {
                    TimeResolution res = (TimeResolution) pageViewsIterator.next();

                    logger.logp(Level.FINE, CLASS, "run", "Updating for resolution " + res);

                    PageViews pageViews = (PageViews) pageViewsByResolution.get(res);
                    pageViews.updateStatistics();
                }
            }
        }
    }

    public synchronized void start()
    {
        // Only one updater thread runs per start. It is cleared on stop, and a dead one is
        // replaced, so a later start launches a new one.
        if (updateThread == null || !updateThread.isAlive())
        {
            updateThread = new DorvaviaThread(new StatisticsUpdater(), "Statistics Updater");
            updateThread.start();
        }
    }

    public synchronized void stop()
    {
        if (updateThread != null)
        {
            updateThread.interrupt();
            // Clearing the reference at once makes isRunning return false even while the
            // interrupted thread is still finishing its cycle.
            updateThread = null;
        }
    }

    public void setUpdateInterval(int seconds)
    {
        logger.logp(Level.CONFIG, CLASS, "setUpdateInterval", "Changing statistics update interval to " + seconds);

        updateInterval = seconds;
    }

    public int getUpdateInterval()
    {
        return updateInterval;
    }

    public boolean isRunning()
    {
       return updateThread != null && updateThread.isAlive();
    }

    /**
     * Block until the statistics are updated.
     */
    void waitForUpdate() throws InterruptedException {
        // Waiting for the start signal before the finish signal makes the caller wait through a
        // cycle that begins after the call, not one already in progress. It returns only as an
        // updater thread sends these notifications.
        synchronized(updateStartNotifier) {
            updateStartNotifier.wait();
        }

        synchronized(updateFinishedNotifier) {
            updateFinishedNotifier.wait();
        }
    }

}
