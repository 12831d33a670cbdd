/*
 * Routes by the first segment of the remaining path. PathSplitter splits the path, and the first
 * part selects a ContentAction from the map. That action receives the second part as its own
 * remaining path, so nested instances can walk a URL one segment at a time.
 */
package com.dorvavia.cm.webservice.action;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.webservice.requesthandler.ActionContext;
import com.dorvavia.cm.webservice.requesthandler.ContentAction;
import com.dorvavia.cm.webservice.requesthandler.parser.PathSplitter;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Choose the sub-action to perform from the first segment of the remaining portion of the url,
 * using the ContentActions in the given map.
 */
public class ContentActionSelectSubAction implements ContentAction {
	private final Map<String, ContentAction> contentActionMap;
	private final PathSplitter pathSplitter;

	public ContentActionSelectSubAction(Map<String, ContentAction> contentActionMap, PathSplitter pathSplitter) {
		this.contentActionMap = contentActionMap;
		this.pathSplitter = pathSplitter;
	}

	@Override
	public void perform(ContentId contentId, Content content, String path, String queryParameters, HttpServletRequest request, HttpServletResponse response, ActionContext actionContext) throws Exception {
		// The code indexes elements 0 and 1, so splitPath must return at least two elements for
		// every input, including an empty path.
		String[] splitPath = pathSplitter.splitPath(path);
		ContentAction contentAction = contentActionMap.get(splitPath[0]);
		if (contentAction != null) {
			contentAction.perform(contentId, content, splitPath[1], queryParameters, request, response, actionContext);
		} else {
			// A segment with no mapped action is reported as ResourceNotFoundException naming that
			// segment; the query parameters and request are not consulted.
			throw new ResourceNotFoundException("Resource '" + splitPath[0] + "' was not found");
		}
	}
}
