package com.dorvavia.statistics.server.impl;

import com.dorvavia.statistics.KeyedTimeBin;
import com.dorvavia.statistics.TimeBin;
import com.dorvavia.statistics.TimeBinGroup;
import com.dorvavia.statistics.thinclient.ThinTimeBin;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

/**
 * An implementation of a TimeBinGroup.
 */
public class TimeBinGroupImpl implements TimeBinGroup, Comparable<TimeBinGroup>, Serializable {
	/**
	 * @serial
	 */
	final static long serialVersionUID = -9217207634179805126L;

	/** The TimeSelection selecting what part of the statistics we want. */ 
	protected TimeSelection timeSelection;
	/** The source data for this time bin group. */
	protected Map timeBins;
	/** True if the time bin group is no longer accepting writes. */
	protected boolean isClosed;
	/** The source of this TimeBinGroup (0=Memory, 1=Persistence, 2=Remote) */
	protected int source;
	/** Data for temporary stuff such as graphs etc. */
	protected HashMap scratchpad;
	/** The time when this instance is actually created. */
	protected long createTime;
	
	
	/**
	 * Creates an instance of this class.
	 * @param timeSelection the time selection this handles
	 * @param timeBins the time bins in this group.
	 */
	TimeBinGroupImpl(TimeSelection timeSelection, Map timeBins) {
		// The given map is kept as it is and not copied. Source 0 means memory.
		this.timeSelection = timeSelection;
		this.timeBins = timeBins;
		isClosed = false;
		source = 0;
		scratchpad = new HashMap();
		// Each instance gets its own creation time; a clone therefore carries the time it was
		// cloned, not the original's.
		createTime = System.currentTimeMillis();
	}
	
	public TimeBinGroupImpl(TimeSelection ts) {
		this(ts, new HashMap());
	}
	
	public TimeBinGroupImpl(TimeResolution timeResolution, long timeStamp) {
		this(new TimeSelection(timeResolution, timeStamp));
	}

	/**
	 * Creates an instance of this class.
	 * @param timeSelection the time selection this handles
	 * @param scoreComparator the comparator to sort the keys in the group. 
	 *  If null, the natural ordering of the keys is used.
	 */
	public TimeBinGroupImpl(TimeSelection timeSelection, Comparator scoreComparator) {
		// A TreeMap with a null comparator uses natural ordering, so keys must then be mutually
		// Comparable.
		this(timeSelection, new TreeMap(scoreComparator));
	}
	
	/**
	 * Clones this object.
	 */
	public Object clone() {
		synchronized (this) {
			TimeBinGroupImpl newOne;
			// HashMap and TreeMap are shallow-cloned, which keeps the map type and any comparator.
			// Any other map type is copied entry by entry into a new HashMap, so its ordering is
			// lost.
			if (timeBins instanceof HashMap) {
				newOne = new TimeBinGroupImpl(timeSelection, (HashMap)((HashMap)timeBins).clone());
			} else if (timeBins instanceof TreeMap) {
				newOne = new TimeBinGroupImpl(timeSelection, (TreeMap)((TreeMap)timeBins).clone());
			} else {
				newOne = new TimeBinGroupImpl(timeSelection);
				for (Iterator iterator = getKeySetInternal().iterator(); iterator.hasNext();) {
					Object key =  iterator.next();
					newOne.putTimeBin(key, getTimeBin(key));
				}
			}
			// This is a shallow copy, so scratchpad values are shared with the original.
			newOne.scratchpad = (HashMap)scratchpad.clone();
			newOne.isClosed = isClosed;
			newOne.source = source;
			return newOne;
		}
	}

	/**
	 * Serializes this object to a stream.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
			// The lock keeps the synchronized mutators from changing the maps while they are
			// written.
			synchronized (this) {
				out.defaultWriteObject();
			}
	}
	
	/* 
	 * @see com.dorvavia.statistics.TimeBinGroup#getCreateTime()
	 */
	public long getCreateTime() {
		return createTime;
	}
	

	/**
	 * Sets the create time for this object.
	 * @param time the time
	 */
	protected void setCreateTime(long time) {
		createTime = time;
	}

	/**
	 * Returns the create time of this object on the server it lives.
	 */
	public long getServerCreateTime() {
		return getCreateTime();
	}

	/* 
	 * @see com.dorvavia.statistics.TimeBinGroup#getTimeSelection()
	 */
	public TimeSelection getTimeSelection() {
		return timeSelection;
	}

	/**
	 * Sets the time selection.
	 */
	protected void setTimeSelection(TimeSelection timeSelection) {
		this.timeSelection = timeSelection;
	}
	
	/* 
	 * @see com.dorvavia.statistics.TimeBinGroup#putScratchpad(java.lang.String, java.io.Serializable)
	 */
	public synchronized void putScratchpad(String scratchpadKey, Serializable value) {
		scratchpad.put(scratchpadKey, value);
	}
	
	/* 
	 * @see com.dorvavia.statistics.TimeBinGroup#getScratchpad(java.lang.String)
	 */
	public synchronized Object getScratchpad(String scratchpadKey) {
		return scratchpad.get(scratchpadKey);
	}
	
	/* 
	 * @see com.dorvavia.statistics.TimeBinGroup#removeScratchpad(java.lang.String)
	 */
	public synchronized void removeScratchpad(String scratchpadKey) {
		scratchpad.remove(scratchpadKey);
	}
	
	/* 
	 * @see com.dorvavia.statistics.TimeBinGroup#clearScratchpad()
	 */
	public synchronized void clearScratchpad() {
		scratchpad.clear();
	}

	/* 
	 * @see com.dorvavia.statistics.TimeBinGroup#copyScratchpad(com.dorvavia.statistics.TimeBinGroup)
	 */
	public synchronized void copyScratchpad(TimeBinGroup source) {
		// The argument must be a TimeBinGroupImpl. Only this object is locked, not the source.
		scratchpad = (HashMap)((TimeBinGroupImpl)source).scratchpad.clone();
	}
	

	/**
	 * Compares this to another TimeBinGroup by comparing the TimeSelections.
	 */
	public int compareTo(TimeBinGroup another) {
		return timeSelection.compareTo(another.getTimeSelection());
	}

	/* 
	 * @see com.dorvavia.statistics.TimeBinGroup#getStartTime()
	 */
	public long getStartTime() {
		return timeSelection.getStartTime();
	}

	/* 
	 * @see com.dorvavia.statistics.TimeBinGroup#getTimeBin(java.lang.Object)
	 */
	public TimeBin getTimeBin(Object key) {
		return (TimeBin)timeBins.get(key);
	}

	/* 
	 * @see com.dorvavia.statistics.TimeBinGroup#putTimeBin(java.lang.Object, com.dorvavia.statistics.TimeBin)
	 */
	public synchronized void putTimeBin(Object key, TimeBin bin) {
		// A closed group silently ignores writes; no exception is thrown.
		if (isClosed) {
			return;
		}
		// A null bin removes the key rather than storing null.
		if (bin == null) {
			timeBins.remove(key);
		} else {
			timeBins.put(key, bin);
		}
	}

	/* 
	 * @see com.dorvavia.statistics.TimeBinGroup#getThinTimeBin(java.lang.String)
	 */
	public ThinTimeBin getThinTimeBin(String key) {
		TimeBin thinTimeBin = getTimeBin(key);
		// This returns null both when the key is absent and when the bin is not a ThinTimeBin.
		if (thinTimeBin != null && thinTimeBin instanceof ThinTimeBin) {
			return (ThinTimeBin)thinTimeBin;
		}
		return null;
	}

	/* 
	 * @see com.dorvavia.statistics.TimeBinGroup#setThinTimeBin(java.lang.String, com.dorvavia.statistics.thinclient.ThinTimeBin)
	 */
	public synchronized void setThinTimeBin(String key, ThinTimeBin timeBin) {
		// This follows the same closed and null rules as putTimeBin.
		if (isClosed) {
			return;
		}
		if (timeBin == null) {
			timeBins.remove(key);
		} else {
			timeBins.put(key, timeBin);
		}
	}

	/* 
	 * @see com.dorvavia.statistics.TimeBinGroup#getKeySet()
	 */
	public synchronized Set getKeySet() {
		// The key set comes from a clone, so later puts do not affect a caller iterating it. For
		// other map types the live view is returned.
		if (timeBins instanceof HashMap) {
			return ((Map)((HashMap)timeBins).clone()).keySet();
		}
		if (timeBins instanceof TreeMap) {
			return ((Map)((TreeMap)timeBins).clone()).keySet();
		}
		return timeBins.keySet();
	}
	
	public Enumeration enumerateKeys() {
		Vector helper = new Vector();
		// The keys are copied into the Vector, so the enumeration does not follow later changes.
		helper.addAll(getKeySet());
		return helper.elements();
	}

	/**
	 * This is a live view taken without locking; clone() uses it while holding the lock.
	 */
	public Set getKeySetInternal() {
		return timeBins.keySet();
	}
	
	/* 
	 * @see com.dorvavia.statistics.TimeBinGroup#getKeyTimeBins()
	 */
	public synchronized KeyedTimeBin[] getKeyTimeBins() {
		// The keys are taken under the lock. Array order follows map iteration order, which is
		// sorted for a TreeMap.
		Object[] keys = timeBins.keySet().toArray();
		KeyedTimeBin[] result = new KeyedTimeBin[keys.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = new KeyedTimeBin(keys[i], getTimeBin(keys[i]));
		}
		return result;
	}

	/* 
	 * @see com.dorvavia.statistics.TimeBinGroup#getKeyCount()
	 */
	public int getKeyCount() {
		return timeBins.size();
	}

	/** Closes this TimeBinGroup */
	protected void close() {
		// Closing is one-way; nothing in this class sets the flag back to false.
		isClosed = true;
	}
	
	/* 
	 * @see com.dorvavia.statistics.TimeBinGroup#isClosed()
	 */
	public boolean isClosed() {
		return isClosed;
	}

	/* 
	 * @see com.dorvavia.statistics.TimeBinGroup#isPersistentSource()
	 */
	public boolean isPersistentSource() {
		return source == 1;
	}

	/** Sets the source (1=Persistence, 0=Memory, 2=Remote) */
	protected void setSource(int source) {
		this.source = source;
	}
	
	/**
	 * Returns true if and only if this group came from a remote source.
	 */
	public boolean isRemoteSource() {
		return source == 2;
	}

	/* 
	 * @see com.dorvavia.statistics.TimeBinGroup#isMemorySource()
	 */
	public boolean isMemorySource() {
		return source == 0;
	}

	/* 
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// The default format is multi-line.
		return toString(1);
	}
	
	/**
	 * Gets a printable form of this object.
	 * @param format 0 for a single line, any other value for multiple lines
	 */
	public String toString(int format) {
		String nl;
		if (format == 0) {
			nl = " ";
		} else {
			nl = "\n";
		}
		StringBuffer result = new StringBuffer();
		result.append("TimeBinGroup ");
		result.append(timeSelection);
		result.append(nl);
		result.append("isClosed=" + isClosed);
		result.append(", source=");
		// A source code other than 0, 1 or 2 prints nothing after "source=".
		if (source == 0) {
			result.append("MEMORY");
		} else if (source == 1) {
			result.append("PERSISTENT");
		} else if (source == 2) {
			result.append("REMOTE");
		}
		result.append(", keyCount=");
		result.append(getKeyCount());
		return result.toString();
	}
}
