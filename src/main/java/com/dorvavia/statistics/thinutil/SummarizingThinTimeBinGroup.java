package com.dorvavia.statistics.thinutil;

import com.dorvavia.statistics.thinclient.ThinAnalyzerContext;
import com.dorvavia.statistics.thinclient.ThinManager;
import com.dorvavia.statistics.thinclient.ThinTimeBin;
import com.dorvavia.statistics.thinclient.ThinTimeBinGroup;
import com.dorvavia.statistics.thinclient.impl.ThinTimeBinImpl;
import com.dorvavia.statistics.thinclient.impl.ThinTimeBinSingleValue;
import com.dorvavia.statistics.thinsimulator.ThinSimManager;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Summarizes the values of a specified time range in one 
 * ThinTimeBinGroup.
 */
public class SummarizingThinTimeBinGroup implements ThinTimeBinGroup {

	protected static final String CLASS = SummarizingThinTimeBinGroup.class.getName();
	protected static final Logger logger = Logger.getLogger(CLASS);
	
	/**
	 * Diagnostic level written to standard out: 10 and above traces summarization, 100 and above
	 * prints every step.
	 */
	public static int verbose = 0;
	
	public static final int SUMMARIZEPOLICY_ADD = 0;
	public static final int SUMMARIZEPOLICY_FIRST = 1;
	public static final int SUMMARIZEPOLICY_LAST = 2;
	
	protected ThinManager manager;
	protected String analyzerName;
	protected long createTime;
	
	/** The start of the base time selection. 
	 * If -1 no base start time is known */
	protected long from;

	protected long to;
	
	protected int summarizePolicy;
	protected Hashtable summarizePolicies;
	protected TimeResolution rawResolution;	
	
	/** Cache for results from completed time bin groups.
	 * <String,ThinTimeBin> */
	protected Hashtable dataCache;
	
	/** Map of the times of the time bins in {@link #dataCache}, by key.
	 * If lastCacheUpdate is > 0, then that time applies to all the
	 * time bins and this table is not consulted. If lastCacheUpdate
	 * is 0, then the time of the ThinTimeBin with key "x" in
	 * {@link #dataCache} is found in this map under key "x".
	 * <String,Long> */
	protected Hashtable timeBinTimes;
	
	/** Set true if we can keep the full data set under summarization
	  * in the cache. False if we have too many data to keep the
	  * full set; in this case we update the cache per key. */
	protected boolean keepFullSetInCache = true;
	
	/** The time that we have cached all data as of. This is only 
	  * used when {@link #keepFullSetInCache} is true. */
	protected long cacheCurrentAsOf;
	
	/** 0 if the cache is not complete, otherwise the time at which
	 * it was determined to be complete. */
	protected long lastCacheUpdate;
	
	/** Cache the result of the <I>last</I> call of 
	  * {@link #updateClosedTimeBinGroups}, since we might be
	  * called many times for the same interval, which is normally
	  * quite expensive to compute. */
	protected Vector closedTimeSelections;
	
	/** The last selection in {@link #closedTimeSelections}. */
	protected TimeSelection lastClosedSelection;

	/** From and to can both be -1, which means that no bounds
		* are set (i.e. we would like the result for the interval
		* 'forever'). */
	public SummarizingThinTimeBinGroup(ThinManager manager, String analyzerName, 
			TimeResolution rawResolution, long from, long to) {
		this.from = from;
		this.to = to;
		this.analyzerName = analyzerName;
		this.manager = manager;
		this.rawResolution = rawResolution;
		// Used when the caller gives no raw resolution.
		if (this.rawResolution == null)
			this.rawResolution = new TimeResolution(6, manager.getCalendar());
		
		createTime = System.currentTimeMillis();
		summarizePolicy = SUMMARIZEPOLICY_ADD;
		summarizePolicies = new Hashtable();
		timeBinTimes = new Hashtable();
		dataCache = new Hashtable();
	}

	/** Enabled or disables the caching of the entire set 
	  * under summarization. The default is enabled at first. 
	  * Disabling clears the cache. */
	public void keepFullSetInCache(boolean newValue) {
		// Either change discards the cache, so it is rebuilt for the new mode, and makes per-key times apply again.
		keepFullSetInCache = newValue;
		lastCacheUpdate = 0;
		cacheCurrentAsOf = 0;
		dataCache.clear();
		timeBinTimes.clear();
	}
	
	public void setDefaultSummarizePolicy(int policy) {
		summarizePolicy = policy;
	}
	
	public void setSummarizePolicy(String key, String fieldName, int policy) {
		if (key == null && fieldName == null) {
			setDefaultSummarizePolicy(policy);
			return;
		}
		
		// The policy is stored under key + "_" + fieldName. A null key or field becomes the text
		// "null" in that name.
		String k = key + "_" + fieldName;
		summarizePolicies.put(k, new Integer(policy));
	}
	
	public int getSummarizePolicy(String key, String fieldName) {
		String k = key + "_" + fieldName;
		Integer p = (Integer) summarizePolicies.get(k);
		if (p == null) {
			// use default
			return summarizePolicy;
		}
		
		return p.intValue();
	}
	
	/** Return the time selection of the entire interval summarized,
	  * with a resolution of 100. */
	public TimeSelection getTimeSelection() {
		// from and to are passed through unchanged, including -1 for an unbounded side.
		return new TimeSelection(
			new TimeResolution(100,
				manager.getCalendar()), from, to);
	}

	ThinAnalyzerContext getAnalyzerContext() {
		return manager.getThinAnalyzerContext(analyzerName);
	}
	
	public long getCreateTime() {
		return createTime;
	}
	
	public long getServerCreateTime() {
		return getCreateTime();
	}
	
	/* (non-Javadoc)
	 * @see com.dorvavia.statistics.thinclient.ThinTimeBinGroup#enumerateKeys()
	 */
	public Enumeration enumerateKeys() {
		return enumerateKeys(System.currentTimeMillis());
	}

	/* This enumerates the union of the cache data and data
	 * from the current time bin.
	 */
	public Enumeration enumerateKeys(long now) {
		TimeSelection curSelection = updateFullCache(now);
		
		ThinAnalyzerContext context = getAnalyzerContext();
		final ThinTimeBinGroup currentGroup =
			(context == null ? null : context.getThinTimeBinGroup(curSelection));
				
		// The two sources are concatenated, not merged. A key in both the cache and the current
		// group is returned twice, which matches getKeyCount adding both sizes.
		return new Enumeration() {
			final Enumeration first = dataCache.keys();
			
			final Enumeration second =
				(currentGroup != null ? currentGroup.enumerateKeys() : null);
			
			public Object nextElement() {
				if (first.hasMoreElements())
					return first.nextElement();
				else if (second != null)
					return second.nextElement();
				else
					throw new NoSuchElementException("No more elements available");
			}

			public boolean hasMoreElements() {
				return (first.hasMoreElements() ||
					(second != null && second.hasMoreElements()));
			}			
		};
	}

	/** Summarize all closed selections from the current {@link #from}
	  * value up until now, and put it in the {@link #dataCache}. */
	TimeSelection updateFullCache(long now) {
		ThinAnalyzerContext context = getAnalyzerContext();

		TimeSelection curSelection = updateClosedTimeBinGroups(
			context, now);

		// fill the cache with the closed time bins not yet summarized into it
		if (lastClosedSelection != null &&
				cacheCurrentAsOf < lastClosedSelection.getLastTime()) {
			// Relies on dataCache having been cleared whenever closedTimeSelections changed.
			// Otherwise closed groups already summed in would be added again.
			summarizeAllKeys(dataCache, closedTimeSelections);
			cacheCurrentAsOf = lastClosedSelection.getLastTime();
		}
		
		return curSelection;
	}
	
	/* (non-Javadoc)
	 * @see com.dorvavia.statistics.thinclient.ThinTimeBinGroup#getKeyCount()
	 */
	public int getKeyCount() {
		return getKeyCount(System.currentTimeMillis());
	}
	
	/** Return the number of keys present, which is the number of 
	  * keys put in the cache by {@link #updateFullCache} plus the
	  * number of keys in the current time bin group. */
	public int getKeyCount(long now) {
		TimeSelection curSelection = updateFullCache(now);
		
		ThinAnalyzerContext context = getAnalyzerContext();
		int currentGroupKeyCount = 0;
		if (context != null) {
			ThinTimeBinGroup currentGroup =
				context.getThinTimeBinGroup(curSelection);
			
			if (currentGroup != null) 
				currentGroupKeyCount = currentGroup.getKeyCount();
		}
		
		return dataCache.size() + currentGroupKeyCount;
	}
	
	/** Always returns false. */
	public boolean isClosed() {
		// The result always includes the still-open current group, so it is never final.
		return false;
	}

	public long getThinTimeBinTime(String key) {
		if (lastCacheUpdate > 0)
			return lastCacheUpdate;
		
		Long t = (Long)timeBinTimes.get(key);
		if (t == null)
			return 0;
		else
			return t.longValue();
	}
	
	/** If the thinTimeBin has exactly one field and is not
	  * already a {@link ThinTimeBinSingleValue}, a new 
	  * {@link ThinTimeBinSingleValue} with equal field is returned,
	  * otherwise the input timeBin is returned. */
	static ThinTimeBin convertToSingleValueIfPossible(ThinTimeBin tb) {
		// A bin with zero or several fields is returned unchanged.
		if (!(tb instanceof ThinTimeBinSingleValue) &&
				tb.getFieldNames().length == 1) {
			String fieldName = tb.getFieldNames()[0];
			ThinTimeBinSingleValue tbsv = new ThinTimeBinSingleValue(fieldName,
				tb.getField(fieldName));
			tb = tbsv;
		}
		
		return tb;
	}

	protected ThinTimeBin cachePutThinTimeBin(String key, ThinTimeBin tb, long time) {
		tb = convertToSingleValueIfPossible(tb);
		timeBinTimes.put(key, new Long(time));
		dataCache.put(key, tb);
		return tb;
	}
	
	/**
	 * Assumes lastClosedSelection is set. A per-key cached bin counts as current only if it was
	 * stored with the start of the selection that follows the last closed one, which is the time
	 * cachePutThinTimeBin records.
	 */
	protected boolean isNewEnough(long ds) {
		// this only works for data which we have fetched all
		// closed time bins for
		long c = lastClosedSelection.next().getStartTime();
		if (c == ds)			
			return true;
		else
			return false;
	}
	
	public void printSummaryDiagnostics(int iteration, Vector timeSelections, String key,
			TimeSelection sel, ThinTimeBin tb, ThinTimeBin sourceTb) {
		// At verbose 10 only the result after the final selection is printed; at 100 every step is
		// printed.
		if ((verbose >= 10 && iteration + 1 >= timeSelections.size()) || verbose >= 100) {
			String names[] = tb.getFieldNames();
			for (int n = 0; n < names.length; n++) {
				String f = tb.getField(names[n]);
				System.out.println(sel + " " + key + " " + names[n] + "=" + sourceTb.getField(names[n]) + " --> " + f);
			}
		}
	}
	
	/**
	 * Sums key over the given selections in order, so FIRST and LAST follow that order. Returns an
	 * empty single-value bin, never null, when no context or no bin is found.
	 */
	public ThinTimeBin summary(Vector timeSelections, String key) {
		ThinTimeBin tb = null;
		
		ThinAnalyzerContext context = getAnalyzerContext();

		if (context != null && timeSelections != null) {
			for (int i = 0; i < timeSelections.size(); i++) {
				TimeSelection sel = (TimeSelection)timeSelections.elementAt(i);
				
				if (verbose >= 10)
					System.out.println("summarize " + sel);
				
				ThinTimeBinGroup g = context.getThinTimeBinGroup(sel);
				if (g != null) {
					if (!g.isClosed()) {
						if (verbose >= 10)
							System.out.println(" WARNING: unclosed! " + sel);
					} else {
						ThinTimeBin sourceTb = g.getThinTimeBin(key);
						if (sourceTb != null) {
							// tb is passed as both result and old value. A single-value or null tb
							// is replaced by a new ThinTimeBinImpl, while a ThinTimeBinImpl is
							// updated in place.
							tb = sum(key, tb, sourceTb, tb);					
							printSummaryDiagnostics(i, timeSelections, key, sel, tb, sourceTb);
						}
					}
				}
			}			
		}
		
		// never return null
		if (tb == null)
			tb = new ThinTimeBinSingleValue(null, null);
					
		return tb;
	}
	
	/** For a key and a group given an already known time bin
	  * to which the current group should be summed, return
	  * the sum of the current group for the specified time
		* and the given already known result. */
	public ThinTimeBin summarizeKey(String key, ThinTimeBin tb, ThinTimeBinGroup source) {
		ThinTimeBin sourceTb = source.getThinTimeBin(key);
		if (sourceTb != null) {
			tb = sum(key, tb, sourceTb, tb);					
		}
			
		return tb;
	}
	
	/** Summarize all the data in the specified cache (the 
	  * specified hashtable will be updated to contain all 
	  * the combined data from all time bins for all keys
	  * for the time selections specified. 
	  * Use for the full cache. */
	public void summarizeAllKeys(Hashtable cache, Vector timeSelections) {
		ThinAnalyzerContext context = getAnalyzerContext();

		if (context != null && timeSelections != null) {
			for (int i = 0; i < timeSelections.size(); i++) {
				TimeSelection sel = (TimeSelection)timeSelections.elementAt(i);
				
				if (verbose >= 10)
					System.out.println("summarize " + sel);
				
				ThinTimeBinGroup g = context.getThinTimeBinGroup(sel);
				if (g != null) {
					if (!g.isClosed()) {
						logger.fine("Unexpectedly got unclosed group in " + 
							analyzerName + " for " + sel + " with " + 
							g.getKeyCount() + " keys");
					} else {
						Enumeration keys = g.enumerateKeys();
						while (keys.hasMoreElements()) {
							String key = (String)keys.nextElement();
							
							ThinTimeBin tb = (ThinTimeBin)cache.get(key);
							ThinTimeBin newTb = summarizeKey(key, tb, g);
														
							// A bin that was updated in place is the same object and is not
							// re-put. Only newly built bins are stored, reduced to a single value
							// where possible.
							if (tb != newTb)
								cache.put(key, convertToSingleValueIfPossible(newTb));							
						}
					}
				}
			}
			// A wall-clock time. While it is above 0, getThinTimeBinTime returns it for every key
			// instead of the per-key times.
			lastCacheUpdate = System.currentTimeMillis();
		} else {
			return;
		}
	}
		
	/** Return true if a {@link ThinTimeBinSingleValue} can be used without
	  * specifying field names */	
	public static boolean canUseSingleField(String names1[], String names2[]) {
		boolean result = false;
		
		if (names1 == null) {
			// if names2 contains more than 1, it must use the explicit field names
			result = (names2 == null || names2.length <= 1);
		} else if (names2 == null) {
			result = (names1 == null || names1.length <= 1);
		} else if (names1.length == 1 && names2.length == 1) {
			// The == test covers two null names; equals covers equal non-null names.
			result = names1[0] == names2[0] || (names1[0] != null && names1[0].equals(names2[0]));
		} else {
			// Reached when one list is empty. The result is true only if the other holds at most
			// one name.
			int maxLength = Math.max(names1.length, names2.length);
			result = (maxLength <= 1);
		}
		
		return result;
	}
	
	public ThinTimeBin sum(String key, ThinTimeBin result, ThinTimeBin newTb, ThinTimeBin oldTb) {
		if (logger.isLoggable(Level.FINEST))
			logger.entering(CLASS, "sum", new Object[] {key, result, newTb, oldTb});
		
		try {
			String newFieldNames[] = newTb.getFieldNames();		
			String oldFieldNames[] = (oldTb != null ? oldTb.getFieldNames() : null);
			
			result = sumFields(key, result, newTb, newFieldNames, oldTb, oldFieldNames);
		} finally {	
			if (logger.isLoggable(Level.FINEST))
				logger.exiting(CLASS, "sum", result);
		}
		
		return result;
	}
	
	public String getFieldOrNull(ThinTimeBin tb, String fieldName) {
		String value = null;
		if (tb != null) {
			value = tb.getField(fieldName);
		}
		return value;
	}

	public String sumField(String key, String fieldName, ThinTimeBin newTb, ThinTimeBin oldTb) {
		String newTbValue = getFieldOrNull(newTb, fieldName);
		String oldTbValue = getFieldOrNull(oldTb, fieldName);
		int policy = getSummarizePolicy(key, fieldName);
		String summedValue = sum(oldTbValue, newTbValue, policy);
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS, "sumField", "Summed " + oldTbValue + " and " + newTbValue + " to " + summedValue + " for " + key);
		}
		return summedValue;
	}
	
	/** If tb was a ThinTimeBinSingleValue, return a new ThinTimeBinImpl
	  * copy of tb; if tb was null, return an empty ThinTimeBinImpl;
	  * else return tb. */
	public ThinTimeBin ensureMultipleValue(ThinTimeBin tb) {
		if (tb == null) {
			// If there was no previous timebin, the summarization algorithm will assume that it is
			// ok to summarize ThinTimeBinSingleValues without names. So just to be on the safe side,
			// return an empty ThinTimeBinImpl instead.
			tb = new ThinTimeBinImpl();
		} else if (tb instanceof ThinTimeBinSingleValue) {
			// The algorithm won't handle ThinTimeBinSingleValues here either, since this is either not the first
			// timebin or there already exists a timebin that has this key. Replace this single value timebin
			// with a ThinTimeBinImpl holding the same field.
			ThinTimeBin tmpBin = new ThinTimeBinImpl();
			String[] fieldArray = tb.getFieldNames();
			// Guards against a single-value bin that reports no field names.
			if(fieldArray.length > 0) {
				String field = fieldArray[0];
				tmpBin.setField(field, tb.getField(field));
			}
			tb = tmpBin;
		}
		return tb;
	}
	
	public ThinTimeBin sumFields(String key, ThinTimeBin result, ThinTimeBin newTb, String newNames[], ThinTimeBin oldTb, String oldNames[]) {
		// May return a different object than result, so callers must use the returned bin.
		result = ensureMultipleValue(result);		
		
		for (int n = 0; n < newNames.length; n++) {
			String summed = sumField(key, newNames[n], newTb, oldTb);
			// A field that is null on both sides gets no entry.
			if (summed != null) {
				result.setField(newNames[n], summed);
			}
		}
				
		// Fields present only in the old bin are kept as they are. For example, old {a=1, b=2}
		// plus new {a=3} under ADD gives {a=4, b=2}.
		if (oldTb != null) {
			for (int n = 0; n < oldNames.length; n++) {
				// only use old values that are not in new
				if (result.getField(oldNames[n]) == null) {
					result.setField(oldNames[n], oldTb.getField(oldNames[n]));
				}
			}
		}

		return result;
	}
	
    /**
     * Policy rules, where a is the earlier value and b the later. FIRST keeps a unless it is null,
     * LAST keeps b unless it is null, and a null on either side returns the other side, so two
     * nulls give null. With ADD, whole numbers are added as longs ("2" + "3" gives "5"). If either
     * side fails to parse as a long, both are added as doubles ("1.5" + "2" gives "3.5"). Anything
     * non-numeric falls back to b. Long addition wraps on overflow without an exception.
     */
    public static String sum(String a, String b, int sumPolicy) {
        // && binds tighter than ||, so this reads (FIRST && a != null) || b == null.
        if (sumPolicy == SUMMARIZEPOLICY_FIRST && a != null ||
            b == null)
            return a;
        if (sumPolicy == SUMMARIZEPOLICY_LAST && b != null ||
            a == null)
            return b;
        try {
            long al = Long.parseLong(a);
            long bl = Long.parseLong(b);
            return String.valueOf(al + bl);
        } catch (Exception e) {
            try {
                double al = Double.parseDouble(a);
                double bl = Double.parseDouble(b);
                return String.valueOf(al + bl);
            } catch (Exception e1) {
                // default to [last]
                return b;
            }
        }
    }
    
    /** Same as {@link #getThinTimeBin(String, long)} with the current time. */
	public ThinTimeBin getThinTimeBin(String key) {
		return getThinTimeBin(key, System.currentTimeMillis());
	}
	
	TimeSelection getCurrentSelection(long now) {
		TimeSelection curSelection = null;
		// Once to has passed, the current selection is pinned at to rather than now.
		if (to >= 0 && to <= now)
			curSelection = rawResolution.createSelection(to);
		else
			curSelection = rawResolution.createSelection(now);
		return curSelection;
	}

	/* get the value of a given key in a given selection.
	 */
	public ThinTimeBin getRawThinTimeBin(String key, TimeSelection selection) {
		ThinTimeBin result = null;
		ThinAnalyzerContext context = getAnalyzerContext();
		if (context != null) {
			ThinTimeBinGroup tbg = context.getThinTimeBinGroup(selection);
			if (tbg != null) {
				result = tbg.getThinTimeBin(key);
			}
		}
		return result;
	}
    
	public ThinTimeBin getThinTimeBin(String key, long now) {
		ThinTimeBin bin = null;
		// Full-set mode sums every key into dataCache at once; the other mode sums only the
		// requested key.
		if (keepFullSetInCache) {
			TimeSelection curSelection = updateFullCache(now);			
			ThinTimeBin cachedBin = (ThinTimeBin)dataCache.get(key);
			bin = addCurrentValue(key, cachedBin, curSelection);
		} else {
			// summarize and cache per key
			bin = getOrSumThinTimeBin(key, now);
		}
		
		return bin;
	}
	
	public long getLastClosedEnd() {
		// determine the point in time that all our closed time bin groups
		// summarize up until.
		long lastClosedEnd = 0;
		if (lastClosedSelection != null) {
			// The start of the selection after the last closed one, or 0 if there are no closed
			// selections yet.
			lastClosedEnd = lastClosedSelection.next().getStartTime();
		}	
		return lastClosedEnd;
	}
	
	/* Summarizes and caches the value of a single key.
	 */
	public ThinTimeBin getOrSumThinTimeBin(String key, long now) {
		ThinTimeBin bin = null;
		
		ThinAnalyzerContext context = getAnalyzerContext();
		TimeSelection curSelection = updateClosedTimeBinGroups(
				context, now);

		// get the value pertaining to closed time bin groups
		bin = (ThinTimeBin)dataCache.get(key);			
		// Returns 0 for a key with no recorded time.
		long ds = getThinTimeBinTime(key);
		if (bin != null && !isNewEnough(ds))
			bin = null;

		long lastClosedEnd = getLastClosedEnd();
		if (bin == null) {
			if (verbose >= 10)
				System.out.println("summarize closed and cache result");
			
			if (closedTimeSelections != null && 
					closedTimeSelections.size() > 0) {
				bin = summary(closedTimeSelections, key);
				
				// summary never returns null
				
				bin = cachePutThinTimeBin(key, bin, lastClosedEnd);
			}
		}
		
		// Runs even when there are no closed selections, so the result can come from the current
		// group alone or be null.
		bin = addCurrentValue(key, bin, lastClosedEnd, context, curSelection);
		
		return bin;
	}
	
	ThinTimeBin addCurrentValue(String key, ThinTimeBin cachedBin, TimeSelection curSelection) {
		return addCurrentValue(key, cachedBin, getLastClosedEnd(), 
			getAnalyzerContext(), curSelection);
	}
	
	public ThinTimeBin addCurrentValue(String key, ThinTimeBin bin, long lastClosedEnd,
			ThinAnalyzerContext context, TimeSelection curSelection) {
		ThinTimeBinGroup curTbg = 
			(context == null ? null : context.getThinTimeBinGroup(curSelection));

		// summarize the current time bin group if we aren't already doing it
		if (curTbg != null && curTbg.getTimeSelection().getStartTime() >= lastClosedEnd) {
			ThinTimeBin curTb = curTbg.getThinTimeBin(key);				
			if (curTb != null) {
				// add the current value to the cached one
				ThinTimeBin temp = curTb;

				if (bin != null) {
					// Passing null as result makes sum build a fresh ThinTimeBinImpl, so the
					// cached bin in dataCache is not altered by adding the current value.
					temp = convertToSingleValueIfPossible(
						sum(key, null, curTb, bin));
				}
				
				if (verbose >= 10)
					System.out.println(curTbg.getTimeSelection() + " " + key + " " + 
					"int0=" + curTb.getField("int0") + " --> " + temp.getField("int0"));

				bin = temp;
			}
		}		
	
		return bin;
	}	
	
	protected TimeSelection updateClosedTimeBinGroups(ThinAnalyzerContext context, long now) {
		TimeSelection curSelection = null;
		
        ThinTimeBinGroup latestGroup = (context == null ? null : context.getLatestThinTimeBinGroup(rawResolution, false));		
        if(latestGroup == null)
        {
        	curSelection = rawResolution.createSelection(now);
        	return curSelection;
        }
        // use the latest time bin group as the current one if it has ended before now
        // and lies within [from, to]
        TimeSelection latestTimeSelection = latestGroup.getTimeSelection();
        long managerTime = latestTimeSelection.getLastTime();
        // The latest group stands in for the current one only if it has ended and lies within
        // [from, to]. now is then moved back to its start so the covering selections stop before
        // it.
        if(managerTime < now &&
                	managerTime >= from && (to==-1 || managerTime <= to))
        {
        	curSelection = latestTimeSelection;
        	now = curSelection.getStartTime();
        }  else {	
			curSelection = getCurrentSelection(now);
		}
		
		// If the closed selections already reach the current selection, the covering set and both
		// caches stay valid. This avoids recomputing them.
		if (lastClosedSelection != null && 
				lastClosedSelection.next().getStartTime() >= curSelection.getStartTime()) {
			// nothing has changed, time bin groups the same, so the result
			// must be the same
			return curSelection;
		}

		// ThinUtil.getCoveringSelections is expensive, so its result is kept
		// until a new time bin group is opened
		long actualTo = to;
		// actualTo is the earlier of to and now; an unbounded to (-1) means now.
		if (to >= 0 && to <= now)
			actualTo = to;
		else
			actualTo = now;
		
		closedTimeSelections = ThinUtil.getCoveringSelections(from, actualTo, 
			null, context, manager.getCalendar());

		// remember our new last closed selection
		if (closedTimeSelections != null && closedTimeSelections.size() > 0)
			lastClosedSelection = (TimeSelection)closedTimeSelections.elementAt(
				closedTimeSelections.size() - 1);
		
		// clear old cache values
		dataCache.clear();
		timeBinTimes.clear();
		
		return curSelection;
	}
	
	/* NOP since this isn't an ordinary time bin group.
	 * @see com.dorvavia.statistics.thinclient.ThinTimeBinGroup#setThinTimeBin(java.lang.String, com.dorvavia.statistics.thinclient.ThinTimeBin)
	 */
	public void setThinTimeBin(String key, ThinTimeBin bin) {
		
	}
	
	/**
	 * Expects at least four arguments. Polls once a second and prints the field when its value
	 * changes or a new minute starts.
	 */
	public static void main(String argv[]) {
		ThinManager thinManager = new ThinSimManager();
		SummarizingThinTimeBinGroup stbg = new SummarizingThinTimeBinGroup(
			thinManager, argv[1], null, 0, -1);
		String last = "";
		long lastMinute = 0;
		for (;;) {
			ThinTimeBin tb = stbg.getThinTimeBin(argv[2]);
			if (tb == null) {
				System.out.println("no timebin for " + argv[2]);
			} else {
				long now = System.currentTimeMillis() / 1000 / 60;
				String val = tb.getField(argv[3]);
				// A missing field gives null, which never equals last, so it prints on every poll.
				if (!last.equals(val) || now != lastMinute) {
					last = val;
					lastMinute = now;
					System.out.println(argv[3] + "=" + val + " " + new Date());
				}
			}
			try {
                Thread.currentThread();
                Thread.sleep(1000);
			} catch (Exception e) {
				
			}
		}
	}
	
}
