package com.dorvavia.cm.webservice.action;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.webservice.requesthandler.ActionContext;
import com.dorvavia.cm.webservice.requesthandler.ContentAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Dispatches based on the query parameter eventId.
 * If this is specified we perform an action which shows all the changes since this particular event Id,
 * otherwise the changed-since action is performed.
 */
public class ContentActionDispatchOnEventSpecifier implements ContentAction {
	/**
	 * The event action reads the same parameter, so both classes must use this constant.
	 */
	public static final String EVENT_ID = "eventId";
	private final ContentAction changedSinceAction;
	private final ContentAction eventIdAction;

	public ContentActionDispatchOnEventSpecifier(ContentAction changedSinceAction, ContentAction eventIdAction) {
		this.changedSinceAction = changedSinceAction;
		this.eventIdAction = eventIdAction;
	}

	@Override
	public void perform(ContentId contentId, Content content, String path,
			String queryParameters, HttpServletRequest request,
			HttpServletResponse response, ActionContext actionContext) throws Exception {
		// Only the presence of the parameter decides the route. An empty eventId value still
		// selects the event action.
		if (request.getParameter(EVENT_ID) != null) {
			eventIdAction.perform(contentId, content, path, queryParameters, request, response, actionContext);
		} else {
			changedSinceAction.perform(contentId, content, path, queryParameters, request, response, actionContext);
		}
	}
}
