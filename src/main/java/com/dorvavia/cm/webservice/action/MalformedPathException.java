/*
 * Unchecked exception that carries only a message; callers need not declare it.
 */
package com.dorvavia.cm.webservice.action;

public class MalformedPathException
    extends RuntimeException
{
	public MalformedPathException(String string)
	{
		super(string);
	}
}
