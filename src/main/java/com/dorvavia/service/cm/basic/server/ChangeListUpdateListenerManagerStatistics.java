/*
 * Collects execution timings for change-list listener runs. It keeps one overall record of total
 * run times and one record per registered listener, in a map keyed by the listener object. A
 * listener must be registered with addListener before its times are added. The public mutators and
 * the listener report synchronize on this instance.
 */
package com.dorvavia.service.cm.basic.server;

import com.dorvavia.service.cm.api.server.ChangeListUpdateListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChangeListUpdateListenerManagerStatistics {

	private final BasicStatistics _statistics = new BasicStatistics();
	
	/**
	 * Raw map from listener instance to its own timing record. Re-adding a listener replaces its
	 * record, which resets its figures.
	 */
	private final Map _listenerMap = new HashMap();
	
	public ChangeListUpdateListenerManagerStatistics() {
	}
	
	public long getTotalExecutionTimeAverage() {
		return _statistics.getExecutionTimeAverage();
	}
	
	public long getExecutionCount() {
		return _statistics.getExecutionCount();
	}

	public long getTotalExecutionTimeMax() {
		return _statistics.getExecutionTimeMax();
	}
	
	public synchronized String [] getListenerStatistics() {
		Set keySet = _listenerMap.keySet();
		Iterator keys = keySet.iterator();
		List list = new ArrayList();
		
		while (keys.hasNext()) {
			Object key = keys.next();
			// Only the class name is shown, so two listeners of the same class yield two lines
			// with the same name.
			String name = key.getClass().getName();
			BasicStatistics bs = (BasicStatistics) _listenerMap.get(key);
			String s = name + ": {Average = " + bs.getExecutionTimeAverage() + " ms, max = " + bs.getExecutionTimeMax() + " ms}";
			list.add(s);
		}

		return (String[]) list.toArray(new String[list.size()]);
	}

	public synchronized void addTotalExecutionTime(long time) {
		_statistics.addExecutionTime(time);
	}
	
	public synchronized void addListener(ChangeListUpdateListener listener) {
		_listenerMap.put(listener, new BasicStatistics());
	}
	
	public synchronized void addListenerExecutionTime(ChangeListUpdateListener listener, long executionTime) {
		// For a listener never passed to addListener this lookup gives null, and the next line
		// throws NullPointerException.
		BasicStatistics bs = (BasicStatistics) _listenerMap.get(listener);
		bs.addExecutionTime(executionTime);
	}

	/**
	 * Keeps the count, sum, maximum and a rounded mean of the times it is given. The getters read
	 * plain longs without synchronizing.
	 */
	private class BasicStatistics {
		private long _totalExecutionTimeSum;
		private long _executionCount;
		private long _averageTotalExecutionTime;
		private long _totalExecutionMaxTime;
		
		long getExecutionTimeAverage() {
			return _averageTotalExecutionTime;
		}
		
		long getExecutionCount() {
			return _executionCount;
		}
		
		long getExecutionTimeMax() {
			return _totalExecutionMaxTime;
		}

		synchronized void addExecutionTime(long time) {
			_executionCount++;

			if (time > _totalExecutionMaxTime) {
				_totalExecutionMaxTime = time;
			}
			
			_totalExecutionTimeSum += time;
			// The mean is recomputed on every call and rounded. For example, times 3 and 4 give a
			// sum of 7 over 2, and 3.5 rounds to 4.
			_averageTotalExecutionTime = Math.round((double) _totalExecutionTimeSum / _executionCount);
		}
	}
}
