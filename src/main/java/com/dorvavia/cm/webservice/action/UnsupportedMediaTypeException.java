/*
 * Checked exception with a message and optional cause; callers must declare or catch it.
 */
package com.dorvavia.cm.webservice.action;

public class UnsupportedMediaTypeException extends Exception
{
    public UnsupportedMediaTypeException(String message)
    {
        super(message);
    }

	public UnsupportedMediaTypeException(String message, Throwable throwable)
	{
		super(message, throwable);
	}
}
