package com.dorvavia.management.troubleshooting.requestwatcher;

import com.dorvavia.common.collections.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServletRequest;

/**
 * Information about a request kept so long as the log contains it, or as long as it
 * still isn't finished. 
 */
public class RequestInfo 
{
    /**
     * The thread is the key the filter uses in its active-request map, and the watcher samples
     * this thread's stack.
     */
    private final Thread thread;
    private final long startTime;
    private final String requestURI;
    private volatile String uuid;
    /**
     * A value of -1 means the request is not finished yet; finish() replaces it with the elapsed
     * time, and isFinished() compares against -1.
     */
    private volatile long duration = -1;
    private final List<Pair<Long, StackTraceElement[]>> stackTraceSamples;

    public RequestInfo(Thread thread, HttpServletRequest request, long startTime)
    {
        this.thread = thread;
        this.requestURI = request.getRequestURI();
        this.startTime = startTime;
        // The watcher thread appends samples while MBean readers iterate over them in asMap(), so
        // the list must allow iteration during concurrent writes without locking.
        this.stackTraceSamples = new CopyOnWriteArrayList<Pair<Long,StackTraceElement[]>>();
    }
    
    public Map<String, ?> asMap()
    {
        Map<String, Object> result = new HashMap<String, Object>();
        List<Object[]> stackTraceSamplesCopy = new ArrayList<Object[]>();
        for(Pair<Long, StackTraceElement[]> element : stackTraceSamples) {
            // Each sample is exported as a two-element array: the time in milliseconds when it was
            // taken or last seen, then the stack trace.
            stackTraceSamplesCopy.add(new Object[] { element.car(), element.cdr() });
        }
        result.put("stackTraces", stackTraceSamplesCopy);
        result.put("request", requestURI);
        result.put("threadName", thread.getName() + " [" + thread.getId() + "]");
        result.put("startTime", startTime);
        result.put("duration", getDuration());
        result.put("uuid", getUuid());
        result.put("finished", isFinished());
        return result;
    }
    
    public void addStackTrace(StackTraceElement[] stackTrace) {
        Pair<Long, StackTraceElement[]> entry = new Pair<Long, StackTraceElement[]>(System.currentTimeMillis(), stackTrace);
        stackTraceSamples.add(entry);
    }

    public Thread getThread()
    {
        return thread;
    }

    public long getStartTime()
    {
        return startTime;
    }

    /**
     * The id is created on first use and returned unchanged afterwards.
     */
    public String getUuid()
    {
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
        }
        return uuid;
    }

    public long getDuration()
    {
        return getDuration(System.currentTimeMillis());
    }

    /**
     * Callers pass one fixed time so that every unfinished request is measured against the same
     * instant, for example during a sort.
     */
    long getDuration(long currentTime) {
        if (duration < 0) {
            // not yet done
            return currentTime - startTime;
        } else {
            return duration;
        }
    }

    public String getRequestURI()
    {
        return requestURI;
    }

    public List<Pair<Long, StackTraceElement[]>> getStackTraceSamples() {
        return stackTraceSamples;
    }

    /**
     * Convenience method to get the most recent previous stack trace for the request, if there is one, otherwise null.
     */
    public StackTraceElement[] getPreviousStackTrace() {
        if (stackTraceSamples.size() == 0) {
            return null;
        } else {
            return stackTraceSamples.get(stackTraceSamples.size() - 1).cdr();
        }
    }

    public void finish() {
        duration = System.currentTimeMillis() - startTime;
    }

    /**
     * Called when an identical stack trace was found in the request, we don't include 
     * all these identical stack traces, instead we just update the time of the most
     * recent stack trace to whenever we last found that stack trace.
     */
    public void touchLastStackTrace() {
        // Callers must ensure at least one sample exists; the filter checks the size first.
        Pair<Long, StackTraceElement[]> e = stackTraceSamples.get(stackTraceSamples.size() - 1);
        if (e != null) {
            // The stack trace is kept, and only the timestamp of the last entry moves to now.
            Pair<Long, StackTraceElement[]> newPair = new Pair<Long, StackTraceElement[]>(System.currentTimeMillis(), e.cdr());
            stackTraceSamples.set(stackTraceSamples.size() - 1, newPair);
        }
    }

    public boolean isFinished() {
        return duration != -1;
    }
}
