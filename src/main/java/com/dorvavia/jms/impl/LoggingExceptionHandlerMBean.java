package com.dorvavia.jms.impl;

import com.dorvavia.pear.management.MBean;

/**
 * Management view of a handler's name, redelivery and failure counts, and messages awaiting
 * redelivery.
 */
public interface LoggingExceptionHandlerMBean extends MBean {

    public String getName();

    public int getRedeliveredMessagesCount();

    public int getFailedRedeliveredMessagesCount();

    public int getCurrentUndeliveredMessagesCount(); 
}
