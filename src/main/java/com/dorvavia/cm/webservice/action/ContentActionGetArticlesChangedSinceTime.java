/*
 * Serves the articles changed after a point in time. The changedSince query parameter is parsed
 * into a Date by the injected ChangedSinceFormatter and converted to epoch milliseconds. That
 * value goes to the ArticleChangesProvider together with the content's versioned id, and the
 * resulting change list is passed to the feed ListAction.
 */
package com.dorvavia.cm.webservice.action;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.webservice.changes.ArticleChangesContentList;
import com.dorvavia.cm.webservice.changes.ArticleChangesProvider;
import com.dorvavia.cm.webservice.changes.ChangedSinceFormatter;
import com.dorvavia.cm.webservice.requesthandler.ActionContext;
import com.dorvavia.cm.webservice.requesthandler.ContentAction;
import com.dorvavia.cm.webservice.requesthandler.ListAction;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * ContentAction that lists articles changed after the date given
 * in the changedSince query parameter.
 */
public class ContentActionGetArticlesChangedSinceTime implements ContentAction {
	private final ListAction _changesFeedAction;
	private final ArticleChangesProvider _articleChangesProvider;
	private final ChangedSinceFormatter _formatter;

	public ContentActionGetArticlesChangedSinceTime(ListAction changesFeedAction, ArticleChangesProvider articleChangesProvider, ChangedSinceFormatter formatter) {
		_changesFeedAction = changesFeedAction;
		_articleChangesProvider = articleChangesProvider;
		_formatter = formatter;
	}

	@Override
	public void perform(ContentId contentId, Content content, String remainingPath, String queryParameters, HttpServletRequest request, HttpServletResponse response, ActionContext actionContext)  throws Exception {
		// How a missing or malformed parameter is treated is up to the formatter; if it returns
		// null, since.getTime() throws NullPointerException.
		Date since = _formatter.parse(request.getParameter("changedSince"));
		ArticleChangesContentList changes = _articleChangesProvider.getChanges( content.getContentId(), since.getTime());
		// The list's own storage group is passed as the list name, unlike the event-id variant,
		// which always uses "changes"; the remaining path is passed through unchanged.
		_changesFeedAction.perform(contentId, content, changes.getContentListStorageGroup(), changes, remainingPath, queryParameters, request, response, actionContext);
	}
}
