/*
 * Serves the HeartbeatMonitorMBean getters by delegating each one to a single
 * RecurringEventMonitorBean that this object creates and owns. setLastEventTime feeds a new event
 * time into that same monitor, so every getter reports whatever the monitor derives from the times
 * recorded so far.
 */
package com.dorvavia.application;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

public class HeartbeatMonitorBean implements HeartbeatMonitorMBean {
    
    private final RecurringEventMonitorBean _eventMonitorBean;
    
    public HeartbeatMonitorBean() {
        _eventMonitorBean = new RecurringEventMonitorBean();
    }
    
    public Date getTimeOfLastHeartbeat() {
        return _eventMonitorBean.getTimeOfLastEvent();
    }
    
    public List<Long> getTimesOfLatestHeartbeats() {
        return _eventMonitorBean.getTimesOfLatestEvents();
    }

    public long getTimeSinceLastHeartbeat() {
        return _eventMonitorBean.getTimeSinceLastEvent();
    }

    public BigDecimal getAverageTimeBetweenHeartbeats() {
        return _eventMonitorBean.getAverageTimeBetweenEvents();
    }

    public long getMaxTimeBetweenHeartbeats() {
        return _eventMonitorBean.getMaxTimeBetweenEvents();
    }
    
    public void setLastEventTime(long time) {
        _eventMonitorBean.setLastEventTime(time);
    }
}
