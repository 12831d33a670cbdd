/*
 * Tracks each in-flight HTTP request and samples stack traces of the ones that run past a
 * configurable threshold. When watching is on, doFilter puts a RequestInfo into activeRequests
 * under the serving thread and removes it in a finally block. A background thread started by init
 * wakes about every 2.5 seconds and walks that map. For each request over the threshold it either
 * logs a new stack trace or refreshes the time of an identical one, then hands the request to the
 * managed bean's logs. init must run before doFilter, because doFilter reads managedBean; destroy
 * clears keepRunning and interrupts the thread to end the loop.
 */
package com.dorvavia.management.troubleshooting.requestwatcher;

import com.dorvavia.application.Application;
import com.dorvavia.application.servlet.ApplicationServletUtil;
import com.dorvavia.common.lang.DorvaviaThread;
import com.dorvavia.management.DetailLevel;
import com.dorvavia.management.StandardManagedBeanName;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Filter that keeps track of how long it has been since requests were initiated and,
 * if the request takes too long, gives it extra attention. Also keeps a log of
 * the latest x number of requests, as well as a log of the x longest-running
 * requests.
 */
public class RequestWatcherFilter implements Filter
{
    public final static Logger LOG = Logger.getLogger(RequestWatcherFilter.class.getName());
    
    /**
     * Keyed by thread, so a thread holds at most one entry at a time. The concurrent map lets the
     * watcher iterate while request threads add and remove entries, and the iterator may or may
     * not see changes made during a sweep.
     */
    Map<Thread, RequestInfo> activeRequests = new ConcurrentHashMap<Thread, RequestInfo>(400, .75f, 100);
    Thread watcherThread;
    /**
     * Volatile so that destroy's write is seen by the watcher thread's loop.
     */
    volatile boolean keepRunning;
    RequestWatcherMBeanImpl managedBean;
    Application application;

    public void init(FilterConfig config) throws ServletException
    {
        keepRunning = true;
        
        // Missing or non-numeric values fall back to 10000 ms, as getMaxTime shows.
        final int maxTimeConfig = getMaxTime(config.getInitParameter("maxTimeMillis"));
        
        
        // Unlike watchRequests below, this accepts "TRUE" or "True" as well, and a missing
        // parameter gives false.
        boolean allowGuiActivation =
            Boolean.valueOf(config.getInitParameter("allowGuiActivation"));
        
        // Must be exactly "true", case-sensitive; anything else, including a missing parameter,
        // starts with watching off.
        boolean watchRequestsConfig = "true".equals(config.getInitParameter("watchRequests"));
        
        // Log size starts at 0, so nothing is kept in the logs until setSavedLogSize raises it.
        managedBean = new RequestWatcherMBeanImpl(maxTimeConfig, 0, watchRequestsConfig, allowGuiActivation);
        
        // A registration failure is only logged; application may then stay null, which the thread
        // naming and destroy both check.
        try {
            application = ApplicationServletUtil.getApplication(config.getServletContext());
            StandardManagedBeanName managedBeanName = new StandardManagedBeanName(application, "requestwatcher", DetailLevel.CONFIG, "requestwatcher", "log");
            application.getManagedBeanRegistry().registerManagedBean(managedBeanName, managedBean, RequestWatcherMBean.class);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Failed to register MBean", e);
        }
        
        Runnable watcher = new Runnable() {
            public void run() {
                // Kept across wake-ups so that a sweep cut short by the time budget resumes where
                // it stopped instead of restarting.
                Iterator<RequestInfo> continueAt = null;
                int timesContinuedCollecting = 0;
                while(keepRunning) {
                    long now = System.currentTimeMillis();
                    // For example, a wake-up at now=1000 gives cutoff=1250; the check runs only
                    // after an over-threshold request is handled, so one sample can push past it.
                    long cutoff = now + 250; // Spend max 250 ms on collecting stacktraces, continue next time we wake up
                    if (continueAt == null) {
                        continueAt = activeRequests.values().iterator();
                        timesContinuedCollecting = 0;
                    }

                    int stacktraces = 0;
                    int changed = 0;

                    while(continueAt.hasNext()) {
                        RequestInfo requestInfo = continueAt.next();
                        // Uses the single now taken at wake-up, so all requests in a sweep are
                        // measured against the same instant.
                        long elapsed = now - requestInfo.getStartTime();

                        // Requests under the threshold are skipped and never count toward the time
                        // budget.
                        if (elapsed > managedBean.getMaxTimeMillis()) {
                            stacktraces++;
                            StackTraceElement[] stackTrace = requestInfo.getThread().getStackTrace();
                            String requestURI = requestInfo.getRequestURI();

                            // The size check ensures a previous trace exists; comparing the top
                            // frame first is a cheap filter before the full array comparison.
                            if (requestInfo.getStackTraceSamples().size() != 0 &&
                                requestInfo.getPreviousStackTrace()[0].equals(stackTrace[0]) &&
                                Arrays.equals(stackTrace, requestInfo.getPreviousStackTrace())) {
                                // identical stack trace as the last time we checked
                                requestInfo.touchLastStackTrace();
                            } else {
                                LOG.log(Level.INFO, requestInfo.getThread().getId() + ": Request for " + requestURI + " has taken " + elapsed + "ms so far");
                                LOG.log(Level.INFO, requestInfo.getThread().getId() + format(requestInfo.getThread(), stackTrace));
                                requestInfo.addStackTrace(stackTrace);
                                changed++;
                            }

                            // Called on every sample of the same request, which is why log checks
                            // for an existing entry before adding.
                            managedBean.log(requestInfo);

                            // Breaking leaves the iterator mid-way with hasNext still true, so
                            // continueAt is kept for the next wake-up.
                            if (System.currentTimeMillis() > cutoff) {
                                timesContinuedCollecting++;
                                LOG.log(Level.INFO, "250ms spent collecting stacktraces, checked {0} stacktraces, {1} of which had changed since last time. Have been interrupted {2} times so far, and will continue in 2 seconds", new Object[] { stacktraces, changed, timesContinuedCollecting });
                                break;
                            }
                        }
                    }
                    // Only an exhausted iterator is dropped, so the next wake-up takes a fresh
                    // iterator over the current requests.
                    if (!continueAt.hasNext()) {
                        continueAt = null;
                    }
                    // Sleeps at least once, then keeps sleeping in 2.5 s steps while watching is
                    // off. An interrupt, such as the one from destroy, breaks out so the outer
                    // loop can recheck keepRunning.
                    do {
                        try {
                            Thread.sleep(2500);
                        } catch (InterruptedException e) {
                            break;
                        }
                    } while (!managedBean.getWatchRequests() && keepRunning);
                }
            }
        };

        String threadName = "Request Watcher";
        if (application != null) {
            threadName = threadName + " " + application.getName();
        }
        // If start fails, the bean records the message and turns watching off, so doFilter stops
        // creating RequestInfo entries.
        watcherThread = new DorvaviaThread(watcher, threadName);
        try {
            watcherThread.start();
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Failed to start watcher thread, request watcher gui and " +
                    "stack trace dumping will not be available", e);

            managedBean.watcherThreadStartupFailed("" + e.getMessage());
        }
    }


    /**
     * "1500" gives 1500, while null, "abc" or "-5" gives the 10000 default because only pure digit
     * strings are parsed.
     */
    private int getMaxTime(String maxTimeMillisString)
    {
        int maxTimeMillis = 10000;
        if(maxTimeMillisString != null) {
            if(maxTimeMillisString.matches("[0-9]+")) {
                maxTimeMillis = Integer.valueOf(maxTimeMillisString);
            }
        }
        return maxTimeMillis;
    }
    
    /**
     * Builds the multi-line dump that init's watcher loop appends after the thread id in a single
     * log record.
     */
    private String format(Thread thread, StackTraceElement[] stackTrace){
        StringBuilder sb = new StringBuilder();
        sb.append("\nThread dump of \"");
        sb.append(thread);
        sb.append(" ");
        sb.append(thread.getState());
        sb.append("\":\n");
        for(StackTraceElement element : stackTrace) {
            sb.append("\t");
            sb.append(element);
            sb.append("\n");
        }
        return sb.toString();
    }

    public void destroy()
    {
        // Cleared before the interrupt so that the loop, once woken, exits instead of sleeping
        // again.
        keepRunning = false;
        try {
            if (application != null) {
                // Rebuilds the same name used in init so the registry can find the bean to remove.
                StandardManagedBeanName managedBeanName = new StandardManagedBeanName(application, "requestwatcher", DetailLevel.CONFIG, "requestwatcher", "log");
                application.getManagedBeanRegistry().unregisterManagedBean(managedBeanName);
            }
            application = null;
            if (watcherThread != null) {
                watcherThread.interrupt();
            }
        } catch(Exception e) {
            LOG.log(Level.WARNING, "Failed to destroy filter instance!", e);
        }
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException
    {
        // With watching off, nothing is tracked and requestFinished is not called, so counts cover
        // only watched requests.
        if (!managedBean.getWatchRequests()) {
            chain.doFilter(request, response);
        } else {
            Thread currentThread = Thread.currentThread();
            // Assumes an HTTP request; RequestInfo reads its request URI.
            RequestInfo requestInfo = new RequestInfo(currentThread, (HttpServletRequest) request, System.currentTimeMillis());
            activeRequests.put(currentThread, requestInfo);
            try {
                chain.doFilter(request, response);
            } finally {
                // Done in finally so the duration is frozen and the entry removed even when the
                // chain throws. The RequestInfo may still remain in the bean's logs.
                requestInfo.finish();
                activeRequests.remove(currentThread);
                long now = System.currentTimeMillis();
                long elapsed = now - requestInfo.getStartTime();
                LOG.log(Level.INFO, requestInfo.getThread().getId() + ": Request for " + requestInfo.getRequestURI() + " took " + elapsed + "ms");
                // Compared against the threshold current at finish time, which may differ from the
                // one the watcher used.
                boolean slow = elapsed > managedBean.getMaxTimeMillis();
                managedBean.requestFinished(slow);
            }
        }
    }
}
