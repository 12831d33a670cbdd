/*
 * Delegates straight to the supplied factory with the content and request and adds nothing of its
 * own; a CMException from the factory propagates.
 */
package com.dorvavia.cm.webservice;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;

import javax.servlet.http.HttpServletRequest;

public class ContentResponseCreatorImpl implements ContentResponseCreator {

	public ContentResponse createContentResponse(ContentResponseFactory factory, ContentRead content, HttpServletRequest request) throws CMException {
		return factory.createContentResponse(content, request);
	}

}
