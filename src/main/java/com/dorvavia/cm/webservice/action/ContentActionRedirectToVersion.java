/*
 * Answers with a redirect to the location of the exact version held by the loaded content.
 * ContentLocationResolver turns the content's versioned id and the remaining path into a URL.
 * ResponseHeader then adds the content headers, and sendRedirect finishes the response.
 */
package com.dorvavia.cm.webservice.action;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.webservice.ContentLocationResolver;
import com.dorvavia.cm.webservice.requesthandler.ActionContext;
import com.dorvavia.cm.webservice.requesthandler.ContentAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Redirect to a specific version of a Content Item, based on its versioned ContentId.
 */
public class ContentActionRedirectToVersion implements ContentAction {

	private ContentLocationResolver contentLocationResolver;

	private ResponseHeader responseHeader;

	public ContentActionRedirectToVersion(
			ContentLocationResolver contentLocationResolver,
			ResponseHeader responseHeader) {
		this.contentLocationResolver = contentLocationResolver;
		this.responseHeader = responseHeader;
	}

	@Override
	public void perform(ContentId contentId,
			Content content, String path, String queryParameters,
			HttpServletRequest request, HttpServletResponse response, ActionContext actionContext) throws Exception {
		// The target is taken from the loaded content rather than from the contentId argument, so
		// the redirect names the resolved version; the argument still goes to ResponseHeader.
		VersionedContentId versionedContentId = content.getContentId();
		String contentLocation = contentLocationResolver.getLocationForContent(versionedContentId, path, request);
		responseHeader.setContentHeaders( contentId, content, response, request );
		response.setContentType("text/plain;charset=UTF-8");
		// Headers and content type are set first, because sendRedirect commits the response.
		response.sendRedirect(contentLocation);
	}
}
