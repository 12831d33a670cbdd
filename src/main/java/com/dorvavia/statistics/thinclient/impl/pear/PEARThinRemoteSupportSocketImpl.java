/*
 * Wraps the socket-based remote support so that each data-fetching call is traced through
 * java.util.logging. Each overridden method logs entry with its arguments under this class name,
 * delegates unchanged to the superclass, and logs exit in a finally block. The connection endpoint
 * comes from the "host" and "port" entries of the supplied configuration.
 */
package com.dorvavia.statistics.thinclient.impl.pear;

import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.statistics.thinclient.ThinAnalyzerContext;
import com.dorvavia.statistics.thinclient.ThinManager;
import com.dorvavia.statistics.thinclient.ThinTimeBinGroup;
import com.dorvavia.statistics.thinclient.impl.ThinRemoteSupportSocketImpl;
import com.dorvavia.statistics.time.TimeMultiSelection;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;

import java.util.logging.Logger;

/**
 * A PEAR-specific wrapper around ThinRemoteSupportSocketImpl, purely for logging
 * purposes.
 */
public class PEARThinRemoteSupportSocketImpl extends ThinRemoteSupportSocketImpl {
	protected static final String CLASS = PEARThinRemoteSupportSocketImpl.class.getName();
	/**
	 * Named after this class, so the entering and exiting records, which java.util.logging emits
	 * at FINER level, can be turned on for this wrapper alone.
	 */
	protected static final Logger logger = Logger.getLogger(CLASS);
           
	public PEARThinRemoteSupportSocketImpl(ConfigRead config) {
		super(config.getString("host"), config.getInt("port"));
	}
	
    public ThinAnalyzerContext getThinAnalyzerContext(ThinManager thinManager, String analyzerName, int maxGroups) throws Exception {
    	// The int is boxed so it can sit in the parameter array attached to the log record.
    	logger.entering(CLASS, "getThinAnalyzerContext", new Object[] { thinManager, analyzerName, new Integer(maxGroups) });       	
    	try {
    		return super.getThinAnalyzerContext(thinManager, analyzerName, maxGroups);
    	} finally {
    		logger.exiting(CLASS, "getThinAnalyzerContext");
    	}
    }
    
    public TimeMultiSelection getAvailableTimeBinGroups(String analyzerName,
			TimeResolution timeResolution) throws Exception {
    	logger.entering(CLASS, "getAvailableTimeBinGroups", new Object[] { analyzerName, timeResolution });       	    	
    	try {
    		return super.getAvailableTimeBinGroups(analyzerName, timeResolution);
    	} finally {
    		logger.exiting(CLASS, "getAvailableTimeBinGroups");
    	}
	}

	public ThinTimeBinGroup getThinTimeBinGroup(ThinAnalyzerContext context,
			String[] keyList, TimeSelection selection)
			throws Exception {
    	logger.entering(CLASS, "getThinTimeBinGroup", new Object[] { context, keyList, selection });       	    	
    	try {
    		return super.getThinTimeBinGroup(context, keyList, selection);
    	} finally {
    		logger.exiting(CLASS, "getThinTimeBinGroup");
    	}
	}

	public String[] listAnalyzers() throws Exception {
    	logger.entering(CLASS, "listAnalyzers");       	    	    	
    	try {
    		return super.listAnalyzers();
    	} finally {
    		logger.exiting(CLASS, "listAnalyzers");
    	}
	}

}
