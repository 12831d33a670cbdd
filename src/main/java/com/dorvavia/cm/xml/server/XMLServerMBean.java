package com.dorvavia.cm.xml.server;

import com.dorvavia.pear.PEARApplicationMBean;

import java.util.Set;

/**
 * Management interface implemented by XMLServer. Channel names are those each ChannelDriver
 * reports from getName, and unknown names raise NoSuchChannelException. The packet totals are sums
 * over all channels at the time of the call.
 */
public interface XMLServerMBean extends PEARApplicationMBean {

    /**
     * Start the server.  Starts all of the
     * <code>ChannelDriver</code>'s.
     */
    void start() throws Exception;

    /**
     * Stops the server
     */
    void stop();

    /**
     * Start the specified channel
     *
     * @param channelName Channel name
     * @throws NoSuchChannelException when channel is not known
     */
    void startChannel(String channelName) throws NoSuchChannelException;

    /**
     * Stop the specified channel
     *
     * @param channelName Channel name
     * @throws NoSuchChannelException when channel is not known
     */
    void stopChannel(String channelName) throws NoSuchChannelException;

    /**
     * Check if the specified channel is running
     *
     * @param channelName Channel name
     * @return true if running, false otherwise
     * @throws NoSuchChannelException when channel is not known
     */
    boolean isChannelRunning(String channelName) throws NoSuchChannelException;

    /**
     * List available channels
     *
     * @return Set of chagnel names
     */
    Set listChannels();


    /**
     * Returns the total amounts of packages handled by this XMLServer
     */
    long getHandledPackets();

    /**
     * Returns the total amounts of packages successfully handled by this XMLServer
     */
    long getSuccessfullyHandledPackets();
}
