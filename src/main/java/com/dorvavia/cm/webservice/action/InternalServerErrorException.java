package com.dorvavia.cm.webservice.action;

/**
 * Checked exception for a request the service cannot serve; answered with 500.
 */
@SuppressWarnings("serial")
public class InternalServerErrorException extends Exception
{
	public InternalServerErrorException(String message)
	{
		super(message);
	}
}
