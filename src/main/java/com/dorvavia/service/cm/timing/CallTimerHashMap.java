/*
 * Collects per-method call statistics in a two-level map from class name to method name to
 * MethodData. Entries are created on first use by register or logCall. The public logCall and the
 * name listings synchronize on this object, and each MethodData also guards its own counters. stop
 * and start toggle the accepting flag, which only logCall consults. reset swaps in an empty map,
 * so earlier MethodData objects are no longer reachable through it. toString and toCompareString
 * hand this object to CallTimerDataPresenter for rendering.
 */
package com.dorvavia.service.cm.timing;

import com.dorvavia.common.lang.DisposableThreadLocal;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A default implementation of a CallTimer and CallTimerData
 * that stores call data in an hash map using strings as keys.
 */
public class CallTimerHashMap
    implements CallTimer, CallTimerData
{
    /**
     * Maps class name to a HashMap of method name to MethodData; reset replaces it rather than
     * clearing it.
     */
    protected HashMap classes;
    protected boolean accepting = true;

    private static AtomicInteger nextSerialNum = new AtomicInteger(0);

    /**
     * initialValue draws the next counter value, so the first thread to ask gets 0, the next gets
     * 1, and so on.
     */
    private static DisposableThreadLocal<Integer> serialNum = new DisposableThreadLocal<Integer>() {
        protected synchronized Integer initialValue()
        {
            return nextSerialNum.getAndIncrement();
        }
    };

    public CallTimerHashMap()
    {
        reset();
    }

    /** 
     * Returns a serial number that is unique for the calling thread.
     * Numbers are handed out in the order threads first ask for one.
     */
    public int getThreadId()
    {
    	Integer i = serialNum.get(); 
    	return i;
    }
        
    
    /**
     * A method seen for the first time gets a fresh MethodData before the duration is recorded, so
     * even a negative duration creates the entry and counts as a call without duration.
     */
    protected synchronized void logCall(HashMap classMap, String method, long duration)
    {
        MethodData md = (MethodData)classMap.get(method);
        if(md==null) {
            md = new MethodData();
            classMap.put(method, md);
        }                
        md.logCall(duration);
    }

    public void reset()
    {
        classes = new HashMap();
    }

    public void stop()
    {
        accepting = false;
    }

    public void start()
    {
        accepting = true;
    }

    /**
     * Pre-creates empty entries so a method is listed with zero counts before it is ever called;
     * entries that already exist are left untouched.
     */
    public void register(String className, String method)
    {
        HashMap classMap = (HashMap)classes.get(className);
        if(classMap==null) {
            classMap = new HashMap();
            classes.put(className, classMap);
        }
        MethodData md = (MethodData)classMap.get(method);
        if(md==null) {
            md = new MethodData();
            classMap.put(method, md);
        }
    }

    public synchronized void logCall(String className, String method, long duration)
    {
        if(!accepting)
            return;

        HashMap classMap = (HashMap)classes.get(className);
        if(classMap==null) {
            classMap = new HashMap();
            classes.put(className, classMap);
        }
        logCall(classMap, method, duration);
    }

    public synchronized String[] getClassNames()
    {
        return (String[])classes.keySet().toArray(new String[0]);
    }

    /**
     * Returns null, not an empty array, for a class that was never registered or logged.
     */
    public synchronized String[] getMethodNames(String className)
    {
        HashMap ms = (HashMap)classes.get(className);
        if(ms==null)
            return null;

        return (String[])ms.keySet().toArray(new String[0]);
    }

    public MethodData getMethodData(String className, String methodName)
    {
        HashMap ms = (HashMap)classes.get(className);
        if(ms==null)
            return null;

        return (MethodData)ms.get(methodName);
    }

    public String toString()
    {
        CallTimerDataPresenter p = new CallTimerDataPresenter(this);
        return p.toHtmlTable("h", "t");
    }

    public String toCompareString(CallTimerData source)
    {
        CallTimerDataPresenter p = new CallTimerDataPresenter(this);
        return p.cacheCompare(source, "h", "t");
    }
}
