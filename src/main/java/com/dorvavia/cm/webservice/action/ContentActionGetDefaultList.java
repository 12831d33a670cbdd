/*
 * Adapts a ListNameAction to the ContentAction interface by fixing the list name to "default", so
 * this route serves the list called "default"; all other arguments pass through unchanged.
 */
package com.dorvavia.cm.webservice.action;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.webservice.requesthandler.ActionContext;
import com.dorvavia.cm.webservice.requesthandler.ContentAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Performs the list name action on the list named "default".
 */
public class ContentActionGetDefaultList implements ContentAction {
	private final ListNameAction listNameAction;

	public ContentActionGetDefaultList(ListNameAction listNameAction) {
		this.listNameAction = listNameAction;
	}

	@Override
	public void perform(ContentId contentId, Content content, String path, String queryParameters, HttpServletRequest request, HttpServletResponse response, ActionContext actionContext) throws Exception {
		// The fixed name goes in as the third argument, between content and the remaining path.
		listNameAction.perform(contentId,content ,"default", path, queryParameters, request, response, actionContext);
	}
}
