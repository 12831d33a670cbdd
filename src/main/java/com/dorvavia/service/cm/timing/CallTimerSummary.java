/*
 * Sums call count, timed-call count and total time across classes of a CallTimerData: either the
 * given class names or, when the filter is null, every class it holds. Getters recompute at most
 * once per computeInterval milliseconds and otherwise return the cached sums. An optional second
 * summary lets getHitRatio compare this call count against another's.
 */
package com.dorvavia.service.cm.timing;

public class CallTimerSummary
    implements CallTimerSummaryBean 
{
    protected CallTimerData _ctd;
    protected CallTimerSummary _compare;
    protected String[] _clNameFilter;
    protected int _callCount;
    protected int _timedCallCount;
    protected long _totalTime;

    /**
     * computeTime starts at 0, so the first getter call recomputes.
     */
    protected long computeInterval = 1000; // 1s
    protected long computeTime = 0;

    public CallTimerSummary(String[] classNames, CallTimerData ctd)
    {
        this(classNames, ctd, null);
    }

    public CallTimerSummary(String[] classNames,
                            CallTimerData ctd,
                            CallTimerSummary compare)
    {
        _ctd = ctd;
        _clNameFilter = classNames;
        _compare = compare;
    }

    protected void compute()
    {
        String[] clNames;
        if (_clNameFilter == null)
            clNames = _ctd.getClassNames();
        else
            clNames = _clNameFilter;

        int callCount = 0;
        int timedCallCount = 0;
        long totTime = 0;

        for(int i=0; i<clNames.length; i++) {
            String [] m = _ctd.getMethodNames(clNames[i]);
            for(int j=0; j<m.length; j++) {
                MethodData md =  _ctd.getMethodData(clNames[i],m[j]);
                callCount += md.getCnt();
                timedCallCount += md.getNumberOfDurationCalls();
                totTime += md.getTotal();
            }
        }
        _callCount = callCount;
        _timedCallCount = timedCallCount;
        _totalTime = totTime;
    }
    
    protected synchronized void computeIfNeeded()
    {
        long now = System.currentTimeMillis();
        if ((now - computeTime) > computeInterval) {
            compute();
            computeTime = now;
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
     * Uses integer division over timed calls only, so 1000 ms across 3 timed calls gives 333;
     * calls logged without a duration are left out of the divisor.
     */
    public long getAverageTime()
    {
        computeIfNeeded();

        if (_timedCallCount > 0)
            return _totalTime/_timedCallCount;
        else
            return 0;
    }

    /**
     * Returns -1.0 when no comparison summary was given; otherwise passes this summary's count as
     * the cache count and the comparison's count as the original.
     */
    public double getHitRatio()
    {
        if (_compare == null)
            return -1.0;
            
        computeIfNeeded();
        _compare.computeIfNeeded();

        int top = getCallCount();
        int below = _compare.getCallCount();
        return cacheHitRatio(below, top);
    }

    /**
     * With cache=100 and original=40 the ratio is (100-40)/100 = 0.6; if original exceeds cache
     * the result is clamped to 0.0, and a cache count of 0 or less gives -1.0.
     */
    static double cacheHitRatio(long original, long cache)
    {
        if (cache > 0)
            return Math.max(((double)(cache - original))/((double)cache), 0.0);
        else
            return -1.0;
    }
}
