package com.dorvavia.siteengine.model;

/**
 * Interface to header information found in a request. To be used only at the 
 * top level of the application, probably by interceptors.
 *  
 */
public interface RequestHeader
{
	/**
	 * @return The date/time as documented in RFC 2616, section 3.3.1 if found in the request. Returns 0 if not found.   
	 */
	public long getIfModifiedSince();

	/**
	 * @return The value of the If-None-Match header passed in a request. Returns null if not found.   
	 */
    String getIfNoneMatch();

	/**
	 * @return The value of the If-Match header passed in a request. Returns null if not found.   
	 */
    String getIfMatch();

    /**
     * @return The value of the Accept header passed in a request.
     */
	String getAccept();	
}
