/*
 * Gives thin-client access to remote analyzer statistics through a ThinRemoteSupport. It caches
 * one analyzer context per name, and caches the remote analyzer list for a limited age. Value
 * lookups go through getThinAnalyzerContext, which creates and stores a context on first use; the
 * manager then asks that context for a time bin group and reads one field of one keyed bin as a
 * string. Age checks measure against getCurrentTime, and both isNewEnough and the analyzer-list
 * cache use the remoteGroupAllowedOldness limit. Static helpers interpolate numeric string values
 * linearly between two adjacent time selections and round the result.
 */
package com.dorvavia.statistics.thinclient.impl;

import com.dorvavia.statistics.thinclient.ThinAnalyzerContext;
import com.dorvavia.statistics.thinclient.ThinManager;
import com.dorvavia.statistics.thinclient.ThinTimeBin;
import com.dorvavia.statistics.thinclient.ThinTimeBinGroup;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

public class ThinManagerImpl implements ThinManager {
	protected ThinRemoteSupport remoteSupport;
	/**
	 * Maps analyzer name to its ThinAnalyzerContext. It is filled lazily by getThinAnalyzerContext
	 * and only with non-null contexts, so its keys are the analyzers used so far, not the full
	 * remote list.
	 */
	protected Hashtable contexts;
	/**
	 * Maximum age in milliseconds for cached remote data, compared in isNewEnough; setMaxAge
	 * replaces it.
	 */
	protected long remoteGroupAllowedOldness;
	protected int defaultMaxGroups;
	protected Calendar calendar;
	protected String[] listAnalyzersResult;
	/**
	 * Time the cached list was last requested. It starts at 0, so the first listAnalyzers call
	 * goes remote unless the allowed oldness reaches the current epoch time.
	 */
	protected long listAnalyzersResultTime;

	/**
	 * Message of the most recent exception caught by listAnalyzers or getThinAnalyzerContext; a
	 * later success does not clear it.
	 */
	protected String lastError;

	/**
	 * Leaves every field unset until init is called.
	 */
	protected ThinManagerImpl() {
	}
	
	public ThinManagerImpl(ThinRemoteSupport rs, long remoteGroupAllowedOldness, int defaultMaxGroups, Calendar calendar) {
		init(rs, remoteGroupAllowedOldness, defaultMaxGroups, calendar);
	}
	
	protected void init(ThinRemoteSupport rs, long remoteGroupAllowedOldness, int defaultMaxGroups, Calendar calendar) {
		this.remoteSupport = rs;
		this.contexts = new Hashtable();
		this.remoteGroupAllowedOldness = remoteGroupAllowedOldness;
		this.defaultMaxGroups = defaultMaxGroups;
		// A null calendar falls back to one for the default time zone and locale.
		if (calendar == null)
			calendar = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
		this.calendar = calendar;
	}
	
	public String getLastError() {
		return lastError;
	}
	
	/* (non-Javadoc)
	 * @see com.dorvavia.statistics.thinclient.ThinManager#getCalendar()
	 */
	public Calendar getCalendar() {
		return calendar;
	}
	
	public ThinRemoteSupport getThinRemoteSupport() {
		return remoteSupport;
	}
	
	protected void setContext(String name, ThinAnalyzerContext context) {
		this.contexts.put(name, context);
	}
	
	/* (non-Javadoc)
	 * @see com.dorvavia.statistics.thinclient.ThinManager#enumerateAnalyzerNames()
	 */
	public Enumeration enumerateAnalyzerNames() {
		return contexts.keys();
	}
	
	/* (non-Javadoc)
	 * @see com.dorvavia.statistics.thinclient.ThinManager#getAnalyzerNames()
	 */
	public String[] getAnalyzerNames() {
		return (String[])contexts.keySet().toArray(new String[0]);
	}
	
	public boolean isNewEnough(long time) {
		// Example: with an oldness of 60000 and a time stamped 45000 ms ago, age is 45000 and the
		// result is true; a time in the future gives a negative age and also passes.
		long age = getCurrentTime() - time;
		return age <= remoteGroupAllowedOldness;
	}
	
	public void setMaxAge(long milliSeconds) {
		this.remoteGroupAllowedOldness = milliSeconds;
	}
	
	/* (non-Javadoc)
	 * @see com.dorvavia.statistics.thinclient.ThinManager#listAnalyzers()
	 */
	public String[] listAnalyzers() {
		// The timestamp is set before the remote call. After a failure, calls within the allowed
		// age return the earlier array, or null if none was ever fetched, without retrying.
		if (isNewEnough(listAnalyzersResultTime))
			return listAnalyzersResult;
		listAnalyzersResultTime = getCurrentTime();
		try {
			listAnalyzersResult = remoteSupport.listAnalyzers();
		} catch (Exception e) {
			lastError = e.getMessage();
			return null;
		}
		return listAnalyzersResult;
	}
	
	/* (non-Javadoc)
	 * @see com.dorvavia.statistics.thinclient.ThinManager#getThinAnalyzerContext(java.lang.String)
	 */
	public ThinAnalyzerContext getThinAnalyzerContext(String analyzerName) {
		ThinAnalyzerContext context = (ThinAnalyzerContext)contexts.get(analyzerName);
		if (context != null) return context;
		try {
			context = remoteSupport.getThinAnalyzerContext(this, analyzerName, defaultMaxGroups);
		} catch (Exception e) {
			lastError = e.getMessage();
		}
		// Only a successful context is cached, so a failed lookup is retried on the next call.
		if (context != null) {
			this.setContext(analyzerName, context);
		}
		return context;
	}
	
	/* (non-Javadoc)
	 * @see com.dorvavia.statistics.thinclient.ThinManager#getLatestValue(java.lang.String, com.dorvavia.statistics.time.TimeResolution, java.lang.String, java.lang.String)
	 */
	public String getLatestValue(String analyzerName, TimeResolution preferredTimeResolution, String key, String fieldName) {
		// Any failure is caught and turned into null, including a null context, a missing group or
		// a missing bin.
		try {
			ThinAnalyzerContext context = this.getThinAnalyzerContext(analyzerName);
			ThinTimeBinGroup tbg = context.getLatestThinTimeBinGroup(preferredTimeResolution, true);
			ThinTimeBin bin = tbg.getThinTimeBin(key);
			return bin.getField(fieldName);
		} catch (Exception e) {
			return null;
		}
	}
	

	/* (non-Javadoc)
	 * @see com.dorvavia.statistics.thinclient.ThinManager#getValue(java.lang.String, com.dorvavia.statistics.time.TimeSelection, java.lang.String, java.lang.String)
	 */
	public String getValue(String analyzerName, TimeSelection timeSelection, String key, String fieldName) {
		try {
			ThinAnalyzerContext context = this.getThinAnalyzerContext(analyzerName);
			ThinTimeBinGroup tbg = context.getThinTimeBinGroup(timeSelection);
			ThinTimeBin bin = tbg.getThinTimeBin(key);
			return bin.getField(fieldName);
		} catch (Exception e) {
			return null;
		}
	}

	/* (non-Javadoc)
	 * @see com.dorvavia.statistics.thinclient.ThinManager#getInterpolatedValue(java.lang.String, com.dorvavia.statistics.time.TimeResolution, long, java.lang.String, java.lang.String)
	 */
	public Long getInterpolatedValue(String analyzerName, TimeResolution timeResolution, long timeMillis, String key, String fieldName) {
		return getInterpolatedValue(this, analyzerName, timeResolution, timeMillis, key, fieldName);
	}
	
	/**
	 * Example: value 10 for the selection starting at 0 and 20 for the next one starting at 100,
	 * queried at 25, interpolates to 12.5 and is rounded to 13.
	 */
	public static Long getInterpolatedValue(ThinManager manager, String analyzerName, TimeResolution timeResolution, long timeMillis, String key, String fieldName) {
		if (timeResolution == null) {
			return null;
		}
		// The selection created for timeMillis and the one following it supply the two end points.
		TimeSelection startSelection = timeResolution.createSelection(timeMillis);
        TimeSelection nextSelection = startSelection.next();
        String startValue = manager.getValue(analyzerName, startSelection, key, fieldName);
        String nextValue = manager.getValue(analyzerName, nextSelection, key, fieldName);
        
    	Object interpolated = ThinManagerImpl.interpolateValue(
        		startValue,
                startSelection.getStartTime(),
                nextValue,
                nextSelection.getStartTime(),
                timeMillis);

        // A non-numeric value makes interpolateValue return the nearer raw object instead of a
        // Double, which yields null here.
        if (interpolated instanceof Double)
        	return new Long(Math.round(((Double)interpolated).doubleValue()));
        else
        	return null;
	}
	
	public static Object interpolateValue(
            // values are expected to be Strings containing a parsable
            // double; otherwise the value nearest in time is returned
            Object fromValue, 
            long fromTime, 
            Object toValue,
            long toTime, 
            long curTime) {
        // A missing end takes the other end's value, so the result is that constant; if both are
        // missing the result is null.
        if (fromValue == null) 
            fromValue = toValue;
        if (toValue == null)
            toValue = fromValue;
        if (fromValue == null)
            return null;
        try {
            double startDouble = 
                Double.parseDouble((String)fromValue);
            double endDouble   = 
                Double.parseDouble((String)toValue);
            
            // Linear interpolation by the fraction of the interval elapsed at curTime; a curTime
            // outside the interval extrapolates along the same line.
            double result = startDouble + (endDouble - startDouble)*(curTime - fromTime)/(toTime - fromTime);

            return new Double(result);
        } catch (Exception e) {
            // On a parse or cast failure the value nearer in time is returned; a tie returns
            // toValue.
            if (Math.abs(curTime - fromTime) < Math.abs(curTime - toTime))
                return fromValue;
            else
                return toValue;
        }
	}
	

	
	public TimeSelection getLatestNonEmptyTimeSelection(String analyzerName, TimeResolution res, boolean onlyClosedBins) 
	throws Exception {
		// With ThinRemoteSupportHTTPImpl this call throws a RuntimeException.
		return remoteSupport.getLatestNonEmptyTimeSelection(this, analyzerName, res, onlyClosedBins);
	}

	/**
	 * Single clock source for isNewEnough and the list cache; overriding it changes both.
	 */
	public long getCurrentTime() {
		return System.currentTimeMillis();
	}


}
