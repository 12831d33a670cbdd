package com.dorvavia.management.troubleshooting.cmclient.cache;

import com.dorvavia.management.troubleshooting.Status;

/**
 * Represents statistics about a cache. A cache has a name, a hit percentage, a size and a maximum size.
 * The hit percentage is the hit rate since the cache was started. The size is how many elements are
 * cached at the moment and the maximum size is how many elements the cache is allowed to contain.
 *
 * The status is NOT_AVAILABLE if the statistics aren't collected for the given cache. That may be
 * because the cache is not available. It will be up to the user to make a decision based on the name
 * of the cache.
 *
 * The status is OK as long as the hit percentage stays high when the cache is full. The "full" detection
 * is done by matching the number of cached elements and the maximum allowed elements. The moment the
 * hit percentage falls below a certain limit while the cache is full, it is on ALERT status. This may
 * be an indication that the cache is too small.
 */
public class MemoryCacheUtilization {
	private final String _name;
	private final int _hitPercentage;
	private final int _size;
	private final int _maxSize;

	private int _alertLimit = 95;

	public MemoryCacheUtilization(String name, int hitPercentage, int size, int maxSize) {
		_name = name;
		_hitPercentage = hitPercentage;
		_size = size;
		_maxSize = maxSize;
	}

	public String getName() {
		return _name;
	}

	public int getHitPercentage() {
		return _hitPercentage;
	}

	public int getSize() {
		return _size;
	}

	public int getMaxSize() {
		return _maxSize;
	}

	public Status getStatus() {
		// "Full" means size exactly equals maxSize. With the default limit of 95, a full cache at
		// 94% is ALERT and at 95% is OK. A cache that is not full is always OK.
		return notAvailable() ? Status.NOT_AVAILABLE :
		       (_size == _maxSize && _hitPercentage < _alertLimit ? Status.ALERT : Status.OK);
	}

	/**
	 * Package-private and mutates this instance. It returns this so a collector can chain it right
	 * after construction.
	 */
	MemoryCacheUtilization alertLimit(int minimumHitPercentage) {
		_alertLimit = minimumHitPercentage;
		return this;
	}

	/**
	 * Only all three values being negative counts as unavailable. The collector defaults each one
	 * to -1, so a single missing attribute still yields OK or ALERT.
	 */
	private boolean notAvailable() {
		return _hitPercentage < 0 && _size < 0 && _maxSize < 0;
	}
}
