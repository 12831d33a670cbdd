/*
 * Routes a content request to one of two delegate ContentActions by asking the ContentId whether
 * it is symbolic. Each delegate receives every argument unchanged, so this class keeps no state
 * and does no processing of its own.
 */
package com.dorvavia.cm.webservice.action;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.webservice.requesthandler.ActionContext;
import com.dorvavia.cm.webservice.requesthandler.ContentAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Dispatches to one of two actions depending on whether
 * the content id is a symbolic id or not.
 */
public class ContentActionDispatchOnContentIdVersion implements ContentAction {
	/**
	 * Set from the first constructor argument; a swapped constructor call silently swaps the two
	 * routes.
	 */
	private final ContentAction nonSymbolicContentIdContentAction;
	private final ContentAction symbolicContentIdAction;

	public ContentActionDispatchOnContentIdVersion(
			ContentAction nonSymbolicContentIdContentAction,
			ContentAction symbolicContentIdContentAction) {
		this.nonSymbolicContentIdContentAction = nonSymbolicContentIdContentAction;
		this.symbolicContentIdAction = symbolicContentIdContentAction;
	}

	@Override
	public void perform(ContentId contentId, Content content, String path,
			String queryParameters, HttpServletRequest request,
			HttpServletResponse response, ActionContext actionContext) throws Exception {
		// Non-symbolic ids go to the first delegate and symbolic ids to the second; contentId must
		// be non-null, since it is queried before either delegate runs.
		if (!contentId.isSymbolicId()) {
			nonSymbolicContentIdContentAction.perform(contentId, content, path, queryParameters, request, response, actionContext);
		} else {
			symbolicContentIdAction.perform(contentId, content, path, queryParameters, request, response, actionContext);
		}
	}
}
