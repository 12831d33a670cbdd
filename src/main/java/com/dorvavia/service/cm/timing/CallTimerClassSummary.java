/*
 * Summarises the timing of all methods of one class held in a CallTimerData. compute() adds up
 * each method's call count and total time into cached fields, and each getter refreshes those
 * through computeIfNeeded() before reading them. An optional second summary for the next level
 * down supplies the call counts for a hit ratio. As a managed object, it publishes each method
 * name as an attribute whose value is a formatted line of that method's figures.
 */
package com.dorvavia.service.cm.timing;

import com.dorvavia.management.DynamicManagedObject;

import java.text.NumberFormat;

/**
 ** Class which can compute the summary for a whole class. Note that compare
 ** is the next LEVEL, thus cache compare hit ratio will be the lower cache.
 */
public class CallTimerClassSummary
    implements CallTimerClassSummaryBean, DynamicManagedObject
{
    protected CallTimerData _ctd;
    protected CallTimerClassSummary _compare;
    protected int _callCount;
    protected long _totalTime;
    /**
     * Milliseconds that must pass since computeTime before compute() runs again.
     */
    protected long computeInterval = 1000;
    protected long computeTime = 0;
    protected String _className;

    public CallTimerClassSummary(String className,
                                 CallTimerData ctd,
                                 CallTimerClassSummary compare)
    {
        _ctd = ctd;
        _className = className;
        _compare = compare;
    }

    /**
     * Sums over every method name listed for _className; with no methods both totals become 0. The
     * fields are written only after the loop finishes.
     */
    protected void compute()
    {
        int callCount = 0;
        long totTime = 0;
        String m[] = _ctd.getMethodNames(_className);
        for (int j = 0; j < m.length; j++) {
            MethodData md = _ctd.getMethodData(_className, m[j]);
            callCount += md.getCnt();
            totTime += md.getTotal();
        }
        _callCount = callCount;
        _totalTime = totTime;
    }

    /**
     * Synchronized so that concurrent getters do not interleave a recompute.
     */
    protected synchronized void computeIfNeeded()
    {
        long now = System.currentTimeMillis();
        if (now - computeTime > computeInterval) {
            compute();
        }
    }

    public int getCallCount()
    {
        computeIfNeeded();
        return _callCount;
    }

    public long getTotalTime()
    {
        computeIfNeeded();
        return _totalTime;
    }

    /**
     * Integer division: 250 ms over 4 calls gives 62. No calls gives 0 instead of dividing by
     * zero.
     */
    public long getAverageTime()
    {
        computeIfNeeded();
        if (_callCount > 0) {
            return _totalTime / _callCount;
        } else {
            return 0;
        }
    }

    public double getHitRatio()
    {
        // -1 marks that there is no lower level to compare with.
        if (_compare == null) {
            return -1;
        }
        computeIfNeeded();
        _compare.computeIfNeeded();
        int top = getCallCount();
        int below = _compare.getCallCount();
        // Passes the lower level's count first and this level's count second.
        return CallTimerSummary.cacheHitRatio(below, top);
    }

    ///////////////////////////////////////////////////////////////////
    // DynamicManagedObject
    ///////////////////////////////////////////////////////////////////

    public String[] getAttributeNames()
    {
        String m[] = _ctd.getMethodNames(_className);
        return m;
    }

    public Object getAttribute(String name)
    {
        MethodData md = _ctd.getMethodData(_className, name);
        // Looks the method up in the lower level's data under this summary's class name; a missing
        // compare or missing data leaves it null.
        MethodData mdComp =
            _compare != null && _compare._ctd != null ?
             _compare._ctd.getMethodData(_className, name) :
             null;
        double hitRatio = -1;
        if (_compare != null && mdComp != null) {
            _compare.computeIfNeeded();
            int top = md.getCnt();
            int below = mdComp.getCnt();
            hitRatio = CallTimerSummary.cacheHitRatio(below, top);
        }
        // Builds "count   average   total" separated by three spaces, with the total formatted by
        // MethodData.strTime. A locale percent is appended only when a ratio of zero or more was
        // computed.
        String result = md.getCnt() + "   " +
                        md.getAverageDuration() + "   " +
                        MethodData.strTime((int) md.getTotal()) +
                        (hitRatio >= 0 ?
                         "   " +
                         NumberFormat.getPercentInstance().format(hitRatio) :
                         "");
        return result;
    }

    ///////////////////////////////////////////////////////////////////
    // getters
    ///////////////////////////////////////////////////////////////////

    public String getClassName()
    {
        return _className;
    }
}
