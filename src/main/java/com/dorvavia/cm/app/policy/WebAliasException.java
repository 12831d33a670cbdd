package com.dorvavia.cm.app.policy;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * A use-friendly exception wrapper for the set methods in
 * {@link WebAliasEditorPolicy}.
 */
@PublicApi
public class WebAliasException extends CMException
{
	private Object destination;
	
	private String alias;
	
	/**
	 * Every constructor stores alias and destination unchanged. They differ only in which message,
	 * localized message name and cause reach CMException.
	 */
	public WebAliasException(String message, String alias, Object destination)
	{
		super(message);
		
		this.destination = destination;
		this.alias = alias;
	}
	
	public WebAliasException(Throwable rootCause, String alias, Object destination)
	{
		super (rootCause);

		this.destination = destination;
		this.alias = alias;
	}

	public WebAliasException(String message, Throwable rootCause, String alias,
			Object destination)
	{
		super (message, rootCause);
		
		this.destination = destination;
		this.alias = alias;
	}

	public WebAliasException(Throwable rootCause, String localizedMessageName,
			String alias, Object destination)
	{
		// localizedMessageName goes to the same CMException(String, Throwable) constructor that
		// the previous overload fills with message.
		super (localizedMessageName, rootCause);
		
		this.destination = destination;
		this.alias = alias;
	}

	public WebAliasException(String message, String localizedMessageName,
        String alias, Object destination)
    {
        super (message, localizedMessageName);
        
        this.destination = destination;
        this.alias = alias;
    }
	
	public WebAliasException(String message, String localizedMessageName,
			Throwable rootCause, String alias, Object destination)
	{
		super (message, localizedMessageName, rootCause);
	
		this.destination = destination;
		this.alias = alias;
	}

	/**
	 * Get the destination that generated the exception.
	 * 
	 * @return the destination that caused the failure in
	 *  {@link WebAliasEditorPolicy}, could not be set or removed. This will
	 *  either be a {@link ContentId} object or a {@link String} object.
	 */
	public Object getDestination()
	{
		return destination;
	}
	
	/**
	 * Get the alias that generated the exception.
	 */
	public String getAlias()
	{
		return alias;
	}
}
