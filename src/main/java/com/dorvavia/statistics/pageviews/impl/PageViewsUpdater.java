/*
 * Runs the endless loop that refreshes every PageViews in a DefaultPageViewsManager. Each pass
 * signals the start monitor and calls updateAllPageViews when the manager's interval is positive.
 * It then signals the finish monitor and sleeps. The sleep time is recomputed from the interval on
 * each pass and is at least one second, or at least five seconds after a RuntimeException. The
 * thread ends when interrupted, either during a pass or while sleeping.
 */
package com.dorvavia.statistics.pageviews.impl;

import com.dorvavia.common.logging.LogUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class PageViewsUpdater implements Runnable {

    private static final Logger LOG = LogUtil.getLog();

    /**
     * Threads waiting on this monitor are woken as each pass begins. Threads waiting on
     * _updateFinishedNotifier are woken when a pass completes without interruption or exception.
     */
    private final Object _updateStartNotifier = new Object();

    private final Object _updateFinishedNotifier = new Object();

    private final DefaultPageViewsManager _pageViewsManager;

    private Object[] _statisticsMutex = new Object[] {};
    private int _timesRun = 0;
    private long _sleepTime;

    public PageViewsUpdater(DefaultPageViewsManager pageViewsManager) {
        _pageViewsManager = pageViewsManager;
    }

    public PageViewsUpdaterStatistics getPageViewsUpdaterStatistics() {
        return new PageViewsUpdaterStatistics();
    }

    /**
     * Main loop for the thread that updates statistics.
     */
    public void run() {
        LOG.log(Level.FINE, "Statistics thread started. Will update statistics every "
            + _pageViewsManager.getUpdateInterval() +" seconds.");
        while (true) {
            try {
                synchronized(_updateStartNotifier) {
                    _updateStartNotifier.notifyAll();
                }

                if (_pageViewsManager.getUpdateInterval() > 0) {
                    _pageViewsManager.updateAllPageViews();
                }

                // Stops before signalling completion when the interrupt flag was set during the
                // pass.
                if (Thread.currentThread().isInterrupted()) {
                    LOG.log(Level.INFO, "Page view updater thread interrupted, shutting down.");
                    return;
                }

                synchronized (_updateFinishedNotifier) {
                    _updateFinishedNotifier.notifyAll();
                }

                synchronized (_statisticsMutex) {
                    // For example, an interval of 60 gives 60000 ms, while 0 or any negative
                    // interval gives the one-second floor.
                    _sleepTime = Math.max(_pageViewsManager.getUpdateInterval() * 1000, 1000);
                    _timesRun++;
                }
            } catch (RuntimeException e) {
                LOG.log(Level.WARNING, "An exception occurred in statistics updater: "
                    + e.getMessage(), e);

                // Keeps the previous sleep time if it is longer, otherwise raises it to five
                // seconds. On a first failing pass _sleepTime is still 0 and becomes 5000, and
                // _timesRun is not incremented for such a pass.
                _sleepTime = Math.max(_sleepTime, 5000L);
            }

            try {
                Thread.sleep(_sleepTime);
            } catch (InterruptedException e) {
                String message = "Page view updater thread interrupted, shutting down.";
                LOG.log(Level.INFO, message);
                return;
            }
        }
    }

    public class PageViewsUpdaterStatistics {

        public int getRunCount() {
            synchronized (_statisticsMutex) {
                return _timesRun;
            }
        }

        public long getSleepTimeMilliseconds() {
            synchronized (_statisticsMutex) {
                return _sleepTime;
            }
        }

    }
}
