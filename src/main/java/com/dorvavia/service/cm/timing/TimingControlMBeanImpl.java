/*
 * Holds the timing and counting switches as two independent flags under the object's lock. Unlike
 * ContentRepositoryTiming, setting one never changes the other, so timing can be on while counting
 * is off.
 */
package com.dorvavia.service.cm.timing;

public class TimingControlMBeanImpl
    implements TimingControlMBean
{
    private boolean _isTiming;
    private boolean _isCounting;

    public TimingControlMBeanImpl(boolean isCounting, boolean isTiming)
    {
        _isCounting = isCounting;
        _isTiming = isTiming;
    }

    public synchronized boolean isTiming()
    {
        return _isTiming;
    }

    public synchronized void setTiming(boolean isTiming)
    {
        _isTiming = isTiming;
    }

    public synchronized boolean isCounting()
    {
        return _isCounting;
    }

    public synchronized void setCounting(boolean isCounting)
    {
        _isCounting = isCounting;
    }

}
