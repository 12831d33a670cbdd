/*
 * Generates statistics without a server. Each configured key gets a bin whose int0 field is a
 * duration in milliseconds, scaled by a per-key popularity factor and divided by 1000. Time comes
 * from a settable clock, so calling setTime before queries makes results repeatable. The set of
 * live resolutions decides which current, still-open bins are served, and the availability,
 * latest-selection and bin-group queries all derive their selections from that same clock.
 */
package com.dorvavia.statistics.thinsimulator;

import com.dorvavia.statistics.message.logging.LogMsg;
import com.dorvavia.statistics.thinclient.ThinAnalyzerContext;
import com.dorvavia.statistics.thinclient.ThinManager;
import com.dorvavia.statistics.thinclient.ThinTimeBin;
import com.dorvavia.statistics.thinclient.ThinTimeBinGroup;
import com.dorvavia.statistics.thinclient.impl.ThinAnalyzerContextImpl;
import com.dorvavia.statistics.thinclient.impl.ThinManagerImpl;
import com.dorvavia.statistics.thinclient.impl.ThinRemoteSupport;
import com.dorvavia.statistics.thinclient.impl.ThinTimeBinGroupImpl;
import com.dorvavia.statistics.thinclient.impl.ThinTimeBinImpl;
import com.dorvavia.statistics.time.TimeInterval;
import com.dorvavia.statistics.time.TimeMultiSelection;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

/**
 * This is the backend class that generates data to get simulated results.
 * It generates data based on lists of keys and other stuff...
 */
public class ThinSimRemoteSupport implements ThinRemoteSupport {

	/**
	 * Keys map to themselves and act as a set, so addKey with a duplicate changes nothing.
	 */
	Hashtable keys = new Hashtable();
	Hashtable liveResolutions = new Hashtable();
	/**
	 * Holds one popularity factor per key; entries are never removed, so a key keeps its first
	 * factor for every later selection.
	 */
	Hashtable popularity = new Hashtable();
	boolean makeRandom;
	Random random = new Random();

	/**
	 * Any negative value, including this initial -1, means the wall clock is used.
	 */
	long currentTime = -1;

	public ThinSimRemoteSupport(boolean makeRandom) {

		this.makeRandom = makeRandom;

		String[] defaultKeys = { "/", "/sport", "/news", "/editorial",
				"/opinion", "/science", "/internet", "/garden" };
		putArrayInTable(defaultKeys, keys);

		putArrayInTable(
				new TimeResolution[] { new TimeResolution(1),
						new TimeResolution(2), new TimeResolution(6),
						new TimeResolution(8), new TimeResolution(10),
						new TimeResolution(12), new TimeResolution(16) },
				liveResolutions);
	}

	public void putArrayInTable(Object[] array, Hashtable table) {
		for (int i = 0; i < array.length; i++) {
			table.put(array[i], array[i]);
		}
	}

	public void addKey(String key) {
		keys.put(key, key);
	}

	public void setLiveResolutions(TimeResolution[] resolutions) {
		// Clearing first replaces the set rather than adding to it; an empty array leaves no live
		// resolution, so every current-bin request returns null.
		liveResolutions.clear();
		putArrayInTable(resolutions, liveResolutions);
	}

	public ThinAnalyzerContext getThinAnalyzerContext(ThinManager thinManager,
			String analyzerName, int maxGroups) throws Exception {
		ThinAnalyzerContext context = new ThinAnalyzerContextImpl((ThinManagerImpl) thinManager, analyzerName, maxGroups);
		return context;
	}

	public TimeMultiSelection getAvailableTimeBinGroups(String analyzerName,
			TimeResolution timeResolution) throws Exception {

		TimeSelection nowSel = timeResolution
				.createSelection(getCurrentTime());
		// For resolution values above 6 the still-running period is left out, and the range ends
		// at the one before it.
		if (nowSel.getTimeResolution().getResolution() > 6) {
			nowSel = nowSel.previous();
		}

		TimeMultiSelection tms = new TimeMultiSelection();

		// span 31 periods for resolutions below 16, otherwise one
		int multi = 1;
		if (nowSel.getTimeResolution().getResolution() < 16) {
			multi = 31;
		}
		// The span is measured from the length of the period just before nowSel. With 31 periods
		// of 60000 ms, oldSel starts about 1860000 ms earlier, and uneven period lengths make this
		// approximate.
		long approx = multi
				* (nowSel.getStartTime() - nowSel.previous().getStartTime());
		TimeSelection oldSel = timeResolution.createSelection(nowSel
				.getStartTime()
				- approx);
		tms.union(new TimeInterval(oldSel, nowSel));
		return tms;
	}

	protected double getPopularity(String key, TimeSelection sel) {
		if (makeRandom) {
			Double p = (Double) popularity.get(key);
			if (p == null) {
				double d = Math.sin(key.hashCode());
				// Integer division drops the milliseconds before the sine; the absolute value of
				// the sum plus 0.10 gives a factor between 0.10 and 2.10.
				d = d + Math.sin(sel.getStartTime() / 1000);

				if (d < 0)
					d = -d;

				d = 0.10 + d;
				p = new Double(d);
				popularity.put(key, p);
			}
			return p.doubleValue();
		} else {
			return 1;
		}
	}

	public ThinTimeBinGroup getThinTimeBinGroup(ThinAnalyzerContext context,
			String[] keyList, TimeSelection selection)
			throws Exception {

		ThinTimeBinGroupImpl tbg = null;
		long now = getCurrentTime();
		TimeResolution timeResolution = selection.getTimeResolution();
		TimeSelection nowSel = timeResolution.createSelection(now);
		long dur = computeValue(selection);
		if (nowSel.getStartTime() == selection.getStartTime()) {
			dur = (now - nowSel.getStartTime());
		}

		boolean isClosed = true;
		long serverTime = selection.getStartTime();
		if (nowSel.getStartTime() == selection.getStartTime()) {
			// A current bin is served only for live resolutions; otherwise the caller gets null
			// instead of a group.
			if (!liveResolutions.containsKey(selection.getTimeResolution()))
				return null;
			isClosed = false;
			serverTime = getCurrentTime();
		}

		// The anonymous subclass builds a bin on demand for keys outside the preset set, using the
		// same formula as the loop below.
		tbg = new ThinTimeBinGroupImpl((ThinAnalyzerContextImpl) context,
				selection, isClosed, serverTime) {
			public ThinTimeBin getThinTimeBin(String key) {
				ThinTimeBin bin = super.getThinTimeBin(key);
				if (bin == null) {
					bin = new ThinTimeBinImpl();
					long dur = computeValue(selection);
					dur = (long) (dur * getPopularity(key, selection));
					bin.setField("int0", String
							.valueOf(dur / 1000));
					setThinTimeBin(key, bin);
				}
				return bin;
			}
		};

		Enumeration keyEnum = keys.keys();
		while (keyEnum.hasMoreElements()) {
			String key = (String) keyEnum.nextElement();
			long d = dur;
			d = (long) (d * getPopularity(key, selection));
			ThinTimeBin bin = new ThinTimeBinImpl();
			// Example: for a closed selection where the preceding period lasted 60000 ms and
			// popularity is 1, this stores "60".
			bin.setField("int0", String
					.valueOf(d / 1000));
			tbg.setThinTimeBin(key, bin);
		}

		return tbg;
	}

	protected long computeValue(TimeSelection selection) {
		long now = getCurrentTime();
		TimeResolution timeResolution = selection.getTimeResolution();
		TimeSelection nowSel = timeResolution.createSelection(now);
		// For a past selection this is the length of the period before the current one, not the
		// selected period's own length.
		long dur = (nowSel.getStartTime() - nowSel.previous().getStartTime());
		if (nowSel.getStartTime() == selection.getStartTime()) {
			dur = (now - nowSel.getStartTime());
		}
		return dur;
	}

	public String[] listAnalyzers() throws Exception {
		return new String[] { "hitcnt", "depcnt", "somecnt" };
	}

	public void setTime(long time) {
		currentTime = time;
	}

	public long getCurrentTime() {
		if (currentTime < 0)
			return System.currentTimeMillis();
		return currentTime;
	}

	public TimeSelection getLatestNonEmptyTimeSelection(
			ThinManager manager, String analyzerName, TimeResolution res, boolean closedOnly) {
		TimeSelection sel = res.createSelection(getCurrentTime());
		// With closedOnly the still-open current selection is skipped in favour of the one before
		// it.
		if (closedOnly) 
			sel = sel.previous();
		return sel;
 	}

	public boolean enqueueMessage(LogMsg message) throws Exception {
		throw new UnsupportedOperationException("Not implemented.");
	}

	public void ping() throws Exception {
		throw new UnsupportedOperationException("Not implemented.");
	}
}
