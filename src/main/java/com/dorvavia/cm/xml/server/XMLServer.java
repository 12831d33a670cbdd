/*
 * Runs a set of channels as one application. The constructor picks every ChannelDriver out of the
 * supplied modules and files it under its name, and the per-channel methods look channels up by
 * that name. start runs the parent application's start before starting the channels, while stop
 * stops the channels before the parent. The packet counters are summed over the registered
 * channels at the time of each call.
 */
package com.dorvavia.cm.xml.server;

import com.dorvavia.cm.xml.server.driver.ChannelDriver;
import com.dorvavia.pear.PEARCMApplication;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.ConfigurationException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

@PublicApi
public class XMLServer extends PEARCMApplication implements XMLServerMBean {

    private static String CLASS = XMLServer.class.getName();
    private static Logger logger = Logger.getLogger(CLASS);

    /**
     * Maps each channel name to its ChannelDriver; the constructor rejects a second driver whose
     * name is already present.
     */
    protected Map channels;

    public XMLServer(ConfigRead config, Object[] modules, String[] notificationTypes) throws ConfigurationException {
        super(config, modules, notificationTypes);

        channels = new HashMap();

        // Modules that are not ChannelDrivers are ignored by this loop.
        for (int m = 0; m < modules.length; m++) {
            if (modules[m] instanceof ChannelDriver) {
                ChannelDriver channel = (ChannelDriver) modules[m];

                String channelName = channel.getName();

                // A duplicate name aborts construction with ConfigurationException naming both
                // modules, e.g. two drivers both named 'orders'.
                if (channels.containsKey(channelName)) {
                    throw new ConfigurationException("Channel name '" + channelName + "' already exists for object" + modules[m] + " and " + channels.get(channelName));
                }

                channels.put(channelName, channel);
            }
        }

        logger.logp(Level.INFO, CLASS, "XMLServer", "XMLServer started with " + channels.size() + " available channel(s).");
    }

    public void start() throws Exception {
        super.start();

        // Iterates a copy of the names in HashSet order, so the order in which channels start is
        // not fixed; the names come from the map, so NoSuchChannelException does not occur here.
        Iterator channels = listChannels().iterator();
        while (channels.hasNext()) {
            startChannel((String) channels.next());
        }
    }

    public void stop() {
        boolean forceStop = false;

        Iterator channels = listChannels().iterator();
        // The first channel whose stop throws ends the loop, so the channels after it are skipped;
        // the parent is still stopped, and then the JVM exits with status 0.
        try {
            while (channels.hasNext()) {
                stopChannel((String) channels.next());
            }
        } catch (Exception e) {
            forceStop = true;
        }

        super.stop();

        if (forceStop) {
            System.exit(0);
        }
    }

    public void startChannel(String channelName) throws NoSuchChannelException {
        // Each per-channel method looks the name up and throws NoSuchChannelException for a name
        // that is not in the map.
        ChannelDriver channel = (ChannelDriver) channels.get(channelName);
        if (channel != null)
            channel.start();
        else
            throw new NoSuchChannelException(channelName);
    }

    public void stopChannel(String channelName) throws NoSuchChannelException {
        ChannelDriver channel = (ChannelDriver) channels.get(channelName);
        if (channel != null)
            channel.stop();
        else
            throw new NoSuchChannelException(channelName);
    }

    public boolean isChannelRunning(String channelName) throws NoSuchChannelException {
        ChannelDriver channel = (ChannelDriver) channels.get(channelName);
        if (channel != null)
            return channel.isRunning();
        else
            throw new NoSuchChannelException(channelName);
    }


    public Set listChannels() {
        // Returns a copy, so callers can change it, and this class can iterate it, without
        // touching the map.
        return new HashSet(channels.keySet());
    }

    public long getHandledPackets() {
        // Sums each channel's own counter; the total can grow between two calls while workers run.
        long sum = 0;
        Iterator channelNames = listChannels().iterator();
        while (channelNames.hasNext()) {
            sum += ((ChannelDriver) channels.get(channelNames.next())).getHandledPackets();
        }
        return sum;
    }

    public long getSuccessfullyHandledPackets() {
        long sum = 0;
        Iterator channelNames = listChannels().iterator();
        while (channelNames.hasNext()) {
            sum += ((ChannelDriver) channels.get(channelNames.next())).getSuccessfullyHandledPackets();
        }
        return sum;
    }

}
