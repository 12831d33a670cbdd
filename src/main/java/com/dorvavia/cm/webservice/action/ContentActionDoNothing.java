/*
 * Implements ContentAction with an empty perform, so a request routed here leaves the response
 * untouched and raises nothing; it can fill a branch of a dispatching action that should do
 * nothing.
 */
package com.dorvavia.cm.webservice.action;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.webservice.requesthandler.ActionContext;
import com.dorvavia.cm.webservice.requesthandler.ContentAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Do nothing at all.
 *
 */
public class ContentActionDoNothing implements ContentAction {

	@Override
	public void perform(ContentId contentId, Content content, String path,
			String queryParameters, HttpServletRequest request,
			HttpServletResponse response, ActionContext actionContext)
			throws Exception {
	}
}
