/*
 * Serves the changes of a content item since a given event. The eventId query parameter is parsed
 * as a long, and the ArticleChangesProvider looks up changes for the content's own versioned id.
 * The resulting list is written by the Atom feed list action under the fixed name "changes".
 */
package com.dorvavia.cm.webservice.action;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.webservice.changes.ArticleChangesContentList;
import com.dorvavia.cm.webservice.changes.ArticleChangesProvider;
import com.dorvavia.cm.webservice.requesthandler.ActionContext;
import com.dorvavia.cm.webservice.requesthandler.ContentAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ContentActionGetArticlesChangedSinceEvent implements ContentAction {

	private final ListActionExportAtomFeed feedChangesAction;

	private final ArticleChangesProvider articleChangesProvider;

	public ContentActionGetArticlesChangedSinceEvent(ListActionExportAtomFeed feedChangesAction, ArticleChangesProvider articleChangesProvider) {
		this.feedChangesAction = feedChangesAction;
		this.articleChangesProvider = articleChangesProvider;
	}

	@Override
	public void perform(ContentId contentId, Content content, String path,
			String queryParameters, HttpServletRequest request,
			HttpServletResponse response, ActionContext actionContext) throws Exception {
		// The parameter must be present and numeric: a missing value or text such as "abc" makes
		// Long.parseLong throw NumberFormatException, which propagates out of perform.
		long eventId = Long.parseLong(request.getParameter(ContentActionDispatchOnEventSpecifier.EVENT_ID));
		ArticleChangesContentList changes = articleChangesProvider.getChangesByEventId(content.getContentId(), eventId);
		feedChangesAction.perform(contentId, content, "changes", changes, path, queryParameters, request, response, actionContext);
	}


}
