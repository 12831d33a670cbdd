/*
 * Checked exception for a dimension that was not found; each constructor passes its message and
 * cause straight to Exception.
 */
package com.dorvavia.metadata.exception;

public class DimensionNotFoundException extends Exception
{
	public DimensionNotFoundException() {}

	public DimensionNotFoundException(String message)
	{
		super(message);
	}

	public DimensionNotFoundException(Throwable cause)
	{
		super(cause);
	}

	public DimensionNotFoundException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
