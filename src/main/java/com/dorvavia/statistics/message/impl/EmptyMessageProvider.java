package com.dorvavia.statistics.message.impl;

import com.dorvavia.statistics.message.LogMsgProvider;
import com.dorvavia.statistics.message.logging.LogMsg;

import java.util.logging.Logger;

/**
 * Message provider which represents an empty file with nothing there.
 */
public class EmptyMessageProvider implements LogMsgProvider {
	 
	protected static final String CLASS = EmptyMessageProvider.class.getName();
	
	protected static Logger logger = Logger.getLogger(CLASS); 
	
	/** @see LogMsgProvider */
	@Override
	public LogMsg getMsg() {
		// Always null, and available() is always 0, so moreMessages() is false from the first call
		// and stop() has nothing to release.
		return null;
	}

	public int available() {
		return 0;
	}

	/** @see LogMsgProvider */
	@Override
	public boolean moreMessages() {
		return available() > 0;
	}

	/** @see LogMsgProvider */
	@Override
	public void stop() {
		// Nothing to release
	}

}
