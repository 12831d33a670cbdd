/*
 * Looks up the application module registered as "LogMsgListener" and casts it to LogMsgConsumer; a
 * module of another type causes a ClassCastException.
 */
package com.dorvavia.statistics.message.logging;

import com.dorvavia.pear.ApplicationFactory;

import java.util.logging.Logger;

public class LogMsgSenderFactory {
    protected final static String CLASS = LogMsgSenderFactory.class.getName ();
    protected static Logger logger = Logger.getLogger (CLASS);

    public static synchronized LogMsgConsumer getLogMsgSenderModule ()
    {
	return (LogMsgConsumer) 
	    ApplicationFactory.getApplication ().getModule ("LogMsgListener");
    }
}
