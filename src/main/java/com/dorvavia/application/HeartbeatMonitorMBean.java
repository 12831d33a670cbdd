/*
 * Read-only heartbeat view that adds recent times, time since the last one, and maximum and
 * average gaps to the summary.
 */
package com.dorvavia.application;

import java.math.BigDecimal;
import java.util.List;

public interface HeartbeatMonitorMBean extends HeartbeatMonitorSummaryMBean {
    List<Long> getTimesOfLatestHeartbeats();

    long getTimeSinceLastHeartbeat();

    long getMaxTimeBetweenHeartbeats();

    BigDecimal getAverageTimeBetweenHeartbeats();
}
