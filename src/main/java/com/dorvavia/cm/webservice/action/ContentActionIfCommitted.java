/*
 * Chooses between two delegate actions by the committed flag of the content's version info:
 * committed versions go to the first constructor argument and uncommitted ones to the second.
 * Every argument is forwarded unchanged, so any response comes from the chosen delegate.
 */
package com.dorvavia.cm.webservice.action;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.webservice.requesthandler.ActionContext;
import com.dorvavia.cm.webservice.requesthandler.ContentAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ContentActionIfCommitted implements ContentAction {

	private final ContentAction actionForCommitted;
	private final ContentAction actionForUncommitted;

	public ContentActionIfCommitted(ContentAction actionForCommitted, ContentAction actionForUncommitted) {
		this.actionForCommitted = actionForCommitted;
		this.actionForUncommitted = actionForUncommitted;
	}

	@Override
	public void perform(ContentId contentId, Content content, String path,
			String queryParameters, HttpServletRequest request,
			HttpServletResponse response, ActionContext actionContext) throws Exception {
		// content must be non-null here, because its version info is read before either delegate
		// runs.
		if (content.getVersionInfo().isCommitted()) {
			actionForCommitted.perform(contentId, content, path, queryParameters, request, response, actionContext);
		} else {
			actionForUncommitted.perform(contentId, content, path, queryParameters, request, response, actionContext);
		}
	}

}
