/*
 * Adapts a plain Action to the ContentIdAction interface so it can run where a content id is
 * supplied.
 */
package com.dorvavia.cm.webservice;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.webservice.requesthandler.Action;
import com.dorvavia.cm.webservice.requesthandler.ActionContext;
import com.dorvavia.cm.webservice.requesthandler.ContentIdAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ContentIdActionWrapper implements ContentIdAction {
	private final Action action;

	public ContentIdActionWrapper(Action action) {
		this.action = action;
	}

	@Override
	public void perform(ContentId contentId,
			String path,
			String queryParameters,
			HttpServletRequest request,
			HttpServletResponse response,
			ActionContext actionContext) throws Exception {

		// The content id is dropped; every other argument reaches the wrapped action unchanged,
		// and its exceptions propagate.
		action.perform(path, queryParameters, request, response,
				actionContext);
	}
}
