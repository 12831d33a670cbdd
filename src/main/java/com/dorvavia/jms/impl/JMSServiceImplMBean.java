package com.dorvavia.jms.impl;

import com.dorvavia.pear.management.MBean;

/**
 * Management view of a JMS service.
 */
public interface JMSServiceImplMBean extends MBean {

    String getDestinationName();

    boolean isTopic();

    boolean isDurable();

    /**
     * Must be set before consumers are started.
     */
    void setDurable(boolean durable);

    boolean isFailsafe();

    /**
     * Whether a channel that can't connect is logged and left unconnected instead of failing.
     */
    void setFailsafe(boolean failsafe);

    int getSentMessagesCount();

    int getReceivedMessagesCount();
}
