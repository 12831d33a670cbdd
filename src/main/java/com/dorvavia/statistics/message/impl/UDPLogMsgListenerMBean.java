/*
 * Management view of the listener: its port, start, stop and running state.
 */
package com.dorvavia.statistics.message.impl;

public interface UDPLogMsgListenerMBean
{
    public int getPort();
    public void start() throws Exception;
    public void stop() throws Exception;
    public boolean isRunning();
}
