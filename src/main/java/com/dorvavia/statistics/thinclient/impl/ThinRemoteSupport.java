/*
 * Declares the remote operations a thin manager relies on: creating analyzer contexts, fetching
 * available selections, time bin groups and the analyzer list, sending log messages and pinging.
 * Every method may throw, and ThinManagerImpl catches those failures in its lookups.
 */
package com.dorvavia.statistics.thinclient.impl;

import com.dorvavia.statistics.message.logging.LogMsg;
import com.dorvavia.statistics.thinclient.ThinAnalyzerContext;
import com.dorvavia.statistics.thinclient.ThinManager;
import com.dorvavia.statistics.thinclient.ThinTimeBinGroup;
import com.dorvavia.statistics.time.TimeMultiSelection;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;

public interface ThinRemoteSupport {
	/**
	 * Version of the response format; the HTTP implementation decodes only responses whose leading
	 * int is 1.
	 */
	public final static int PROTOCOL_VERSION = 1;

	public ThinAnalyzerContext getThinAnalyzerContext(
			ThinManager manager, String analyzerName, int maxGroups) throws Exception;
	
	public TimeMultiSelection getAvailableTimeBinGroups(
			String analyzerName, TimeResolution timeResolution) throws Exception;
	
	public TimeSelection getLatestNonEmptyTimeSelection(
		    ThinManager thinManager, 
			String analyzerName, 
			TimeResolution preferredTimeResolution, 
			boolean onlyClosedBins) throws Exception;
	
	public ThinTimeBinGroup getThinTimeBinGroup(
			ThinAnalyzerContext context, 
			String keyList[], 
			TimeSelection timeSelection)
		    throws Exception;
	
	public String[] listAnalyzers()
    	throws Exception;
	
	public boolean enqueueMessage(LogMsg msg) throws Exception;
	
	public void ping() throws Exception;
}
