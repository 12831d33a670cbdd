/*
 * Defines a hook that turns a read content into a ContentResponse, given the factory to use and
 * the current request.
 */
package com.dorvavia.cm.webservice;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;

import javax.servlet.http.HttpServletRequest;

public interface ContentResponseCreator {

	public ContentResponse createContentResponse(
	        ContentResponseFactory contentResponseFactory, ContentRead content,
	        HttpServletRequest request)
	    throws CMException;

}
