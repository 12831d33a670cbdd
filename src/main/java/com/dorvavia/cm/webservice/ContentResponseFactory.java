package com.dorvavia.cm.webservice;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;

import javax.servlet.http.HttpServletRequest;

/**
 * Factory for creating ContentResponse from ContentRead and a request
 * 
 *
 */
public interface ContentResponseFactory {

	/**
	 * Creates a content response from a content
	 * @param content the content for which the content response will be created
	 * @param request the current request
	 * @return the created content response
	 * @throws CMException
	 */
	public ContentResponse createContentResponse(ContentRead content,
			HttpServletRequest request) throws CMException;

}
