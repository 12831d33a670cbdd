/*
 * Looks for a content list name at the start of the remaining path of a content request. When the
 * parser finds one, the list action gets the name and the path after it, together with the id and
 * content. When it does not, the fallback content-id action gets the id and the full path, and the
 * loaded content is not passed on.
 */
package com.dorvavia.cm.webservice.requesthandler;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.webservice.action.ListNameAction;
import com.dorvavia.cm.webservice.requesthandler.parser.ListNameParseResult;
import com.dorvavia.cm.webservice.requesthandler.parser.ListNamePathParser;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ContentActionParseListNameAndDispatch implements ContentAction
{

    private final ListNamePathParser listNamePathParser;
    private final ContentIdAction contentIdActionNoListPresent;
    private final ListNameAction listNameAction;

    public ContentActionParseListNameAndDispatch(ListNameAction listNameAction,
            ListNamePathParser listNamePathParser, ContentIdAction contentIdActionNoListPresent)
    {
        this.listNameAction = listNameAction;
        this.listNamePathParser = listNamePathParser;
        this.contentIdActionNoListPresent = contentIdActionNoListPresent;
    }

    @Override
    public void perform(ContentId contentId, Content content, String path, String queryString,
            HttpServletRequest servletRequest, HttpServletResponse servletResponse, ActionContext actionContext)
            throws Exception
    {
        ListNameParseResult listNameParseResult = listNamePathParser.parse(path);

        if (!listNameParseResult.hasList())
        {
            // This branch hands over path itself rather than a remainder, since nothing was
            // consumed.
            contentIdActionNoListPresent.perform(contentId, path, queryString, servletRequest, servletResponse,
                    actionContext);
        }
        else
        {
            String listName = listNameParseResult.getListName();
            String remainingPath = listNameParseResult.getRemainingPath();

            // Only the path after the list name continues down the chain.
            listNameAction.perform(contentId, content, listName, remainingPath, queryString, servletRequest,
                    servletResponse, actionContext);
        }
    }
}
