/*
 * Deletes the version held by the loaded content and answers 204 No Content with an empty body.
 */
package com.dorvavia.cm.webservice.action;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.webservice.requesthandler.ActionContext;
import com.dorvavia.cm.webservice.requesthandler.ContentAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Remove a version of a content item and respond with 204 No Content.
 */
public class ContentActionRemoveVersion implements ContentAction {

	@Override
	public void perform(ContentId contentId, Content content, String path, String queryParameters, HttpServletRequest request, HttpServletResponse response, ActionContext actionContext) throws Exception {
		content.remove();
		// The status is set only after remove returns; if remove throws, the exception leaves
		// perform and no 204 is sent.
		response.setStatus(HttpServletResponse.SC_NO_CONTENT);
	}
}
