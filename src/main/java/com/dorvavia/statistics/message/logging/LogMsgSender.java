/*
 * Holds one process-wide LogMsgConsumer that sends log messages, created on first request from
 * client configuration as a UDP sender for the configured host and port. All getInstance overloads
 * and registerSender synchronize on the class. When configuration or sender creation fails, a
 * do-nothing sender takes its place and a message goes to standard error, so callers still get a
 * consumer.
 */
package com.dorvavia.statistics.message.logging;

import com.dorvavia.statistics.message.impl.ClientProperties;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.ConfigurationException;

import javax.servlet.ServletContext;

@PublicApi
public abstract class LogMsgSender implements LogMsgConsumer {
	private static LogMsgSender instance;

	public static synchronized LogMsgSender getInstance() {
		if (instance == null) {
			try {
			    ClientProperties config = ClientProperties.getConfig();
			    getInstance(config);
			} catch (ConfigurationException e) {
            handleException ("Couldn't load configuration, not logging", e);
			}
        }

        return instance;
    }

	/**
	 * Builds a sender only when none exists, so once one is set, later configurations are ignored.
	 */
	public static synchronized LogMsgSender getInstance(ClientProperties config) {
    	try {
		    if (instance == null) {
			    int port = config.getUDPLogPort();
			    String host = config.getLogMessageHost();

		        instance = UDPLogMsgSenderBase.createUDPSender(port, host);
		    }
    	} catch (Exception e) {
            handleException(e);
    	}

    	return instance;
	}

    public static synchronized LogMsgSender getInstance(ServletContext context)
    {
    	try
    	{
    		getInstance(ClientProperties.getConfig(context));
    	}
    	catch (Exception e)
    	{
    		handleException(e);
    	}

		return instance;
    }
    
    private static void handleException (Exception e)
    {
    	handleException("Couldn't create log message sender, nothing will be logged", e);
    }

    /**
     * Installs the do-nothing sender as the instance; only the message is printed, not the
     * exception.
     */
    private static void handleException (String message, Exception e)
    {
    	instance = new DummySender();
	    System.err.println(message);
    }

	private static class DummySender extends LogMsgSender {
        public void message(LogMsg message) { }
    }

    /**
     * Lets a caller install its own sender, replacing any current one, including the do-nothing
     * fallback.
     */
    public static synchronized void registerSender(LogMsgSender sender) {
    	instance = sender;
    }
}
