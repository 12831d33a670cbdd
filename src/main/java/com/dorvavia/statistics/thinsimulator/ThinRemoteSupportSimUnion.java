/*
 * Combines a real remote source with a simulator so a client sees a generated first bin. The real
 * source answers everything except bins that start exactly at the start of their enclosing coarser
 * period, which the simulator generates. getAvailableTimeBinGroups advertises one such bin for the
 * current coarser period, and getThinTimeBinGroup routes requests by the same alignment test, so
 * the two methods must stay in step. Context, analyzer listing and latest-selection lookups go
 * straight to the real source.
 */
package com.dorvavia.statistics.thinsimulator;

import com.dorvavia.statistics.message.logging.LogMsg;
import com.dorvavia.statistics.thinclient.ThinAnalyzerContext;
import com.dorvavia.statistics.thinclient.ThinManager;
import com.dorvavia.statistics.thinclient.ThinTimeBinGroup;
import com.dorvavia.statistics.thinclient.impl.ThinRemoteSupport;
import com.dorvavia.statistics.time.TimeMultiSelection;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;

public class ThinRemoteSupportSimUnion implements ThinRemoteSupport {

	protected ThinSimRemoteSupport simRemoteSupport;
	protected ThinRemoteSupport remoteSupport;
	
	public ThinRemoteSupportSimUnion(ThinRemoteSupport remoteSupport, ThinSimRemoteSupport simRemoteSupport) {
		this.remoteSupport = remoteSupport;
		this.simRemoteSupport = simRemoteSupport;
	}
	
	public TimeMultiSelection getAvailableTimeBinGroups(String analyzerName,
			TimeResolution timeResolution) throws Exception {
		TimeMultiSelection tms = remoteSupport.getAvailableTimeBinGroups(analyzerName, timeResolution);
		TimeResolution higher = timeResolution.getHigher();
		TimeSelection highSel = higher.createSelection(System.currentTimeMillis());
		// Example: if the coarser period containing now began at time T, sel is the bin of the
		// requested resolution that starts at T, the first bin of the current coarser period.
		TimeSelection sel = timeResolution.createSelection(highSel.getStartTime());

		if (!tms.contains(sel)) {
			// The union is applied to the set the real source returned, and that same object is
			// handed back.
			tms.union(sel);
		}
		return tms;
	}

	public ThinTimeBinGroup getThinTimeBinGroup(
			ThinAnalyzerContext context, String[] keyList, TimeSelection selection)
			throws Exception {
		TimeResolution res = selection.getTimeResolution();
		TimeResolution higher = res.getHigher();
		TimeSelection highSel = higher.createSelection(selection.getStartTime());
		// Every aligned selection, past or current, goes to the simulator, not only the one
		// advertised above.
		if (highSel.getStartTime() == selection.getStartTime()) {
			return simRemoteSupport.getThinTimeBinGroup(
					context, keyList, selection);
		} else {
			return remoteSupport.getThinTimeBinGroup(
				context, keyList, selection);
		}
	}

	public ThinAnalyzerContext getThinAnalyzerContext(
			ThinManager thinManager, String analyzerName, int maxGroups) throws Exception {
		return remoteSupport.getThinAnalyzerContext(thinManager, analyzerName, maxGroups);
	}

	public String[] listAnalyzers() throws Exception {
		return remoteSupport.listAnalyzers();
	}

	@Override
	public TimeSelection getLatestNonEmptyTimeSelection(
			ThinManager manager, String analyzerName, TimeResolution res, boolean closedOnly) throws Exception {
		return remoteSupport.getLatestNonEmptyTimeSelection(manager, analyzerName, res, closedOnly);
	}

	public boolean enqueueMessage(LogMsg message) throws Exception {
		// Only the data queries are combined; messaging and ping are refused with
		// UnsupportedOperationException.
		throw new UnsupportedOperationException("Not implemented.");
	}

	public void ping() throws Exception {
		throw new UnsupportedOperationException("Not implemented.");
	}

}
