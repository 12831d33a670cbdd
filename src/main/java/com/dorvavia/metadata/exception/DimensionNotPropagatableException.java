/*
 * Checked exception for a dimension that cannot be propagated; callers must handle or declare it,
 * and constructors forward message and cause.
 */
package com.dorvavia.metadata.exception;

public class DimensionNotPropagatableException  extends Exception
{
	public DimensionNotPropagatableException() {}

	public DimensionNotPropagatableException(String message)
	{
		super(message);
	}

	public DimensionNotPropagatableException(Throwable cause)
	{
		super(cause);
	}

	public DimensionNotPropagatableException(String message, Throwable cause)
	{
		super(message, cause);
	}

}
