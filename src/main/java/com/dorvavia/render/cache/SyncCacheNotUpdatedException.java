package com.dorvavia.render.cache;

/**
 * Runtime exception thrown when no valid cached value is available and the calling thread
 * could not get an updated value through the sync cache logic.
 */
public class SyncCacheNotUpdatedException extends RuntimeException
{
	/**
	 * Set descriptive message.
	 */
	public SyncCacheNotUpdatedException(String message)
	{
		// Unchecked, so callers of SyncCache.get need not declare it.
		super(message);
	}
}
