/*
 * Immutable sample of two cumulative miss counters, memory and persistent, plus the time it was
 * taken. A value of -1 marks a counter that could not be read.
 */
package com.dorvavia.management.troubleshooting.cmclient.cache;

import com.dorvavia.common.lang.CurrentTimeProvider;

public class MissRate {

	private final long persistentMisses;
	private final long memoryMisses;
	private final long timestamp;

	public MissRate(long timestamp, long memoryMisses, long persistentMisses) {
		this.timestamp = timestamp;
		this.memoryMisses = memoryMisses;
		this.persistentMisses = persistentMisses;
	}

	/**
	 * The time is read when the object is built. In the sampler, the arguments are evaluated
	 * first, so the timestamp falls just after both attribute reads.
	 */
	public MissRate(CurrentTimeProvider timeProvider, long memoryMisses, long persistentMisses) {
		this.timestamp = timeProvider.getTime();
		this.memoryMisses = memoryMisses;
		this.persistentMisses = persistentMisses;
	}

	public long getPersistentMisses() {
		return persistentMisses;
	}

	public long getMemoryMisses() {
		return memoryMisses;
	}

	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * True unless both counters are -1 or lower. For example, memory 500 with persistent -1 still
	 * counts as data.
	 */
	boolean hasData() {
		return getMemoryMisses() > -1 || getPersistentMisses() > -1;
	}

}
