/*
 * Extends the logging exception handler so that, when reception of a message is aborted, the event
 * object carried in an ObjectMessage is also logged.
 */
package com.dorvavia.cm.event.impl;

import com.dorvavia.jms.impl.LoggingExceptionHandler;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.pear.config.ConfigReadException;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.ObjectMessage;

public class EventExceptionHandler extends LoggingExceptionHandler {
	private static final String CLASS = EventExceptionHandler.class.getName();
	private static final Logger logger = Logger.getLogger(CLASS);

	public EventExceptionHandler(ConfigRead config)
			throws ConfigReadException {
		super(config);
	}

	protected void logAbort(LoggingExceptionHandler.HolderImpl holder) {
		super.logAbort(holder);
		if ((holder.message != null)
				&& (holder.message instanceof ObjectMessage)) {
			// Any failure reading the payload is swallowed, so the extra logging never disturbs
			// the abort already logged by super.
			try {
				Object o = ((ObjectMessage) holder.message).getObject();
				logger.logp(Level.SEVERE, CLASS, "abort",
						"Aborting reception of event " + o);
			} catch (Exception ignore) {
			}
		}
	}
}
