package com.dorvavia.cm.search.index;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Thrown when an index strategy cannot be instantiated.
 */
@PublicApi
public class IndexStrategyInstantiatonException extends RuntimeException
{
	/**
	 * Unchecked, so a failed strategy creation needs no throws declarations; the two-argument form
	 * keeps the underlying error as the cause.
	 */
	public IndexStrategyInstantiatonException(String message)
	{
		super(message);
	}

	public IndexStrategyInstantiatonException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
