/*
 * Narrowest heartbeat view, exposing only when the last heartbeat occurred.
 */
package com.dorvavia.application;

import java.util.Date;

public interface HeartbeatMonitorSummaryMBean {
    Date getTimeOfLastHeartbeat();
}
