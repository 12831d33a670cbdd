/*
 * Holds differences between two samples. For example, memory misses of 1500 at t=20000 and 1200 at
 * t=10000 give 300 misses over 10000 ms.
 */
package com.dorvavia.management.troubleshooting.cmclient.cache;

public class MissRateStatistics {

	private long memoryMisses;
	private long persistentMisses;
	private long elapsed;

	public MissRateStatistics(MissRate latestDataPoint, MissRate previousDataPoint) {
		this.memoryMisses = latestDataPoint.getMemoryMisses() - previousDataPoint.getMemoryMisses();
		this.persistentMisses = latestDataPoint.getPersistentMisses() - previousDataPoint.getPersistentMisses();
		this.elapsed = latestDataPoint.getTimestamp() - previousDataPoint.getTimestamp();
	}

	public long getMemoryMisses() {
		return memoryMisses;
	}

	public long getPersistentMisses() {
		return persistentMisses;
	}

	public long getElapsed() {
		return elapsed;
	}
}
