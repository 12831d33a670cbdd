/*
 * Checked exception with a message and optional cause, thrown here for unknown list names and
 * out-of-range positions.
 */
package com.dorvavia.cm.webservice.action;

@SuppressWarnings("serial")
public class ResourceNotFoundException
    extends Exception
{
	public ResourceNotFoundException(String string, Throwable e)
	{
		super(string, e);
	}

	public ResourceNotFoundException(String message) {
		super(message);
	}
}
