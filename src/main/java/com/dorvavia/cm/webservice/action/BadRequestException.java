package com.dorvavia.cm.webservice.action;

/**
 * Checked exception for a request that is malformed or carries invalid data; answered with 400.
 */
@SuppressWarnings("serial")
public class BadRequestException extends Exception
{
	public BadRequestException(String message)
	{
		super(message);
	}

	public BadRequestException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
