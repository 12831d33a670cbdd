/*
 * Reports cache figures by asking the component for its thin manager on every call and walking
 * that manager's analyzer contexts. Each context is cast to ThinAnalyzerContextImpl to reach its
 * group map and statistics; in the totals a context of another type is skipped with a warning. As
 * each call goes through getThinManager, the component must be running.
 */
package com.dorvavia.statistics.thinclient.impl;

import com.dorvavia.common.collections.WeakBackedMap;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.statistics.thinclient.ThinManager;
import com.dorvavia.statistics.thinclient.ThinTimeBinGroup;

import java.util.Iterator;
import java.util.logging.Logger;

public class ThinClientCacheMBeanImpl implements ThinClientCacheMBean {
	private static final Logger LOG = LogUtil.getLog();

	private ThinClientACImpl client;
	
	public ThinClientCacheMBeanImpl(ThinClientACImpl thinClientACImpl) {
		client = thinClientACImpl;
	}

	/**
	 * The size is a count of keys across cached groups, not of groups.
	 */
	public int getTotalCacheSize() {
		ThinManager mgr = client.getThinManager();
		String[] names = mgr.getAnalyzerNames();
		
		if(names == null) {
			return 0;
		}
		
		int sum = 0;
		
		for(int i = 0; i < names.length; i++) {
			try {
				sum += timeBinGroupSum(mgr, names[i]);
			} catch (ClassCastException e) {
				LOG.warning("Found other analayzer implementation than ThinAnalyzerContextImpl. Cache size will not include that in the calculation: " + e);
			}
		}
		return sum;
	}

	/**
	 * No catch here, so a context of another type raises ClassCastException to the caller.
	 */
	public int getCacheSizeForAnalyzer(String analyzerName) {
		ThinManager mgr = client.getThinManager();
		return timeBinGroupSum(mgr, analyzerName);
	}

	public int getTotalCacheHits() {
		ThinManager mgr = client.getThinManager();
		String[] names = mgr.getAnalyzerNames();
		
		if(names == null) {
			return 0;
		}
		
		int sum = 0;
		
		for(int i = 0; i < names.length; i++)  {
			try {
				ThinAnalyzerContextImpl ctx = (ThinAnalyzerContextImpl) mgr.getThinAnalyzerContext(names[i]);
				// Hit statistics come from the group map, which must be a WeakBackedMap.
				sum += ((WeakBackedMap) ctx.groups).getWeakBackedStatistics().getHits();
			} catch (ClassCastException e) {
				LOG.warning("Found other analayzer implementation than ThinAnalyzerContextImpl. Hits will not include that in the calculation: " + e);
			}
		}
		return sum;
	}

	public int getTotalCacheMisses() {
		ThinManager mgr = client.getThinManager();
		String[] names = mgr.getAnalyzerNames();
		
		if(names == null) {
			return 0;
		}
		
		int sum = 0;
		
		for(int i = 0; i < names.length; i++) {
			try {
				ThinAnalyzerContextImpl ctx = (ThinAnalyzerContextImpl) mgr.getThinAnalyzerContext(names[i]);
				sum += ((WeakBackedMap) ctx.groups).getWeakBackedStatistics().getMisses();
			} catch (ClassCastException e) {
				LOG.warning("Found other analayzer implementation than ThinAnalyzerContextImpl. Misses will not include that in the calculation: " + e);
			}
		}
		return sum;
	}

	public int getAverageCacheHitPercentage() {
		ThinManager mgr = client.getThinManager();
		String[] names = mgr.getAnalyzerNames();
		
		if(names == null) {
			return 0;
		}
		
		int sum = 0;
		
		for(int i = 0; i < names.length; i++) {
			try {
				ThinAnalyzerContextImpl ctx = (ThinAnalyzerContextImpl) mgr.getThinAnalyzerContext(names[i]);
				sum += ((WeakBackedMap) ctx.groups).getWeakBackedStatistics().getHitPercentage();
			} catch (ClassCastException e) {
				LOG.warning("Found other analayzer implementation than ThinAnalyzerContextImpl. Hit percentage will not include that in the calculation: " + e);
			}
		}
		
		// Integer average over all analyzers, skipped ones included: 80 and 55 give 135 / 2 = 67.
		// With zero or one name the sum is returned, which avoids dividing by zero.
		return names.length > 1 ? sum / names.length : sum;
	}

	/**
	 * Adds getKeyCount over the context's cached groups; the instanceof test also passes over null
	 * entries.
	 */
	private int timeBinGroupSum(ThinManager mgr, String analyzerName) {
		int sum = 0;
		
		ThinAnalyzerContextImpl ctx = (ThinAnalyzerContextImpl) mgr.getThinAnalyzerContext(analyzerName);
		Iterator<?> i = ctx.getCachedGroups().iterator();
		while(i.hasNext()) {
			Object o = i.next();
			if(o instanceof ThinTimeBinGroup) {
				sum += ((ThinTimeBinGroup) o).getKeyCount();
			}
		}
		return sum;
	}

	public String[] listAnalyzers() {
		ThinManager mgr = client.getThinManager();
		return mgr.getAnalyzerNames();
	}
	
}
