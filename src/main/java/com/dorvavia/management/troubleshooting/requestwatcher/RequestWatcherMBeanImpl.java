/*
 * Holds the watcher's settings, two bounded request logs and the request counters, all shared
 * between request threads, the watcher thread and management callers. log adds a RequestInfo to
 * both lists under lock, then fitToSize sorts them, newest start first and longest duration first,
 * and trims each to logSize. requestFinished increments a counter obtained from the
 * DisposableThreadLocal, registering each new one in counters. getRequestCount sums all registered
 * counters. watcherThreadStartupFailed stores the error and switches watching off.
 */
package com.dorvavia.management.troubleshooting.requestwatcher;

import com.dorvavia.common.lang.DisposableThreadLocal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RequestWatcherMBeanImpl implements RequestWatcherMBean
{
    public RequestWatcherMBeanImpl(int maxTimeMillis, int logSize, boolean watchRequests, boolean allowGuiActivation)
    {
        this.maxTimeMillis = maxTimeMillis;
        this.logSize = logSize;
        this.watchRequests = watchRequests;
        this.allowGuiActivation = allowGuiActivation;
    }

    /**
     * These fields are volatile because the filter and the watcher thread read them without taking
     * any lock.
     */
    private volatile int maxTimeMillis;
    private volatile int logSize;
    private volatile boolean watchRequests = false;   
    private final boolean allowGuiActivation;
    /**
     * Stays empty unless watcherThreadStartupFailed stores a message.
     */
    private volatile String watcherThreadErrorMessage = "";
    
    /**
     * Every counter ever created, summed by getRequestCount; access is guarded by synchronizing on
     * this list itself.
     */
    private List<VolatileCounter> counters = new ArrayList<VolatileCounter>();
    private DisposableThreadLocal<VolatileCounter> counter = new DisposableThreadLocal<VolatileCounter>();
    
    /**
     * Guards both log lists, which hold the same live RequestInfo objects.
     */
    private Object[] lock = new Object[0];
    
    private List<RequestInfo> latestRequestsLog = new ArrayList<RequestInfo>();
    private List<RequestInfo> longestRunningRequestsLog = new ArrayList<RequestInfo>();
    
    public void setMaxTimeMillis(int millis)
    {
        this.maxTimeMillis = millis;
    }

    public int getMaxTimeMillis()
    {
        return this.maxTimeMillis;
    }
    
    /**
     * Sorts both logs and trims them to the saved log size.
     */
    private void fitToSize()
    {
        // With logSize 2 and start times 100, 300 and 200, the sort gives 300, 200, 100, and
        // trimming from the end drops 100.
        synchronized(lock) {
            Collections.sort(latestRequestsLog, new Comparator<RequestInfo>() {
                public int compare(RequestInfo o1, RequestInfo o2)
                {
                    // To sort descending instead of ascending
                    return - Long.valueOf(o1.getStartTime()).compareTo(o2.getStartTime());
                }                
            });
            
            while (latestRequestsLog.size() > logSize) {
                latestRequestsLog.remove(latestRequestsLog.size() - 1);
            }
            
            // One timestamp for the whole sort, so unfinished requests, whose duration keeps
            // growing, compare consistently.
            final long currentTime = System.currentTimeMillis();
            Collections.sort(longestRunningRequestsLog, new Comparator<RequestInfo>() {
                public int compare(RequestInfo o1, RequestInfo o2)
                {
                    // Reverse order
                    if (o1.getDuration(currentTime) == o2.getDuration(currentTime)) {
                        return 0;
                    } else {
                        return o1.getDuration(currentTime) > o2.getDuration(currentTime) ? -1 : 1;
                    }
                }                
            });
            
            while (longestRunningRequestsLog.size() > logSize) {
                longestRunningRequestsLog.remove(longestRunningRequestsLog.size() - 1);
            }
        }
    }

    public List<Map<String, ?>> getLatestsRequestsLog()
    {
        synchronized (lock) {
            // Converted while the lock is held, so callers get fresh maps rather than the live
            // list.
            return getLogAsMap(latestRequestsLog);
        }
    }

    public List<Map<String, ?>> getLongestRunningRequestsLog()
    {
        synchronized (lock) {
            return getLogAsMap(longestRunningRequestsLog);
        }
    }

    private List<Map<String, ?>> getLogAsMap(Collection<RequestInfo> collection)
    {
        List<Map<String, ?>> requests = new ArrayList<Map<String, ?>>();
        for (RequestInfo requestInfo : collection)
        {
            requests.add(requestInfo.asMap());
        }
        return requests;
    }
    
    public void log(RequestInfo info)
    {
        // Returns before taking the lock, so with size 0 the watcher's calls add nothing.
        if (this.logSize == 0) {
            // Nothing is kept when the log size is 0
            return;
        }

        synchronized(lock) {
            // The watcher calls log on every sample of a request, and this check keeps each
            // RequestInfo in a list only once.
            if (!this.latestRequestsLog.contains(info)) {
                this.latestRequestsLog.add(info);
            }

            if (!this.longestRunningRequestsLog.contains(info)) {
                this.longestRunningRequestsLog.add(info);
            }

            // fitToSize takes the same lock again, which Java monitors allow for the holding
            // thread.
            fitToSize();
        }
    }
    
    public void setSavedLogSize(int sizeToSave)
    {
        // Negative sizes become 0, and trimming right away means shrinking the size drops entries
        // at once; 0 empties both logs.
        this.logSize = Math.max(sizeToSave, 0);
        fitToSize();
    }

    public int getSavedLogSize()
    {
        return this.logSize;
    }
    
    public Map<String, Long> getRequestCount()
    {
        long slow = 0;
        long total = 0;
        // Each counter's fields are read as volatile values while request threads may still be
        // writing them, so the totals are a snapshot.
        synchronized(this.counters) {
            for (VolatileCounter vc : this.counters) {
                slow = slow + vc.slow;
                total = total + vc.total;
            }
        }
        Map<String, Long> result = new HashMap<String, Long>();
        result.put("total", total);
        result.put("slow", slow);
        return result;
    }
    
    public void requestFinished(boolean slow)
    {
        // Only the first call for a given counter holder creates one and takes the counters lock.
        VolatileCounter vc = this.counter.get();
        if (vc == null) {
            vc = new VolatileCounter();
            this.counter.set(vc);
            synchronized (this.counters) {
                this.counters.add(vc);
            }
        }
        if (slow) {
            // Slow is incremented before total, so a sum taken in between can see slow one ahead
            // of total.
            vc.slow++;
        }
        vc.total++;
    }
    
    private static class VolatileCounter
    {
        public volatile long slow, total; 
    }

    public boolean getWatchRequests()
    {
        return this.watchRequests;
    }

    public void setWatchRequests(boolean newValue)
    {
        this.watchRequests = newValue;
    }

    
    public boolean isAllowGuiActivation()
    {
        return this.allowGuiActivation;
    }

    public String getWatcherThreadError()
    {
        return this.watcherThreadErrorMessage;
    }

    public void watcherThreadStartupFailed(String message)
    {
        // Turning watching off makes doFilter pass requests straight through, as there is no
        // thread to sample them.
        this.watcherThreadErrorMessage = message;
        this.watchRequests = false;
    }
}
