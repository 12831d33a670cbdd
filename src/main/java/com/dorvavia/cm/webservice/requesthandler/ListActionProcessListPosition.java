/*
 * Splits list requests by whether the path carries a position in the list. The factory parses the
 * path. Without a position, the fallback list action gets every argument unchanged. With one, the
 * position action gets the id, list name, list and position, but not the content. In both branches
 * the path passed on is the same path this action received, not a remainder after the position.
 */
package com.dorvavia.cm.webservice.requesthandler;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.webservice.requesthandler.parser.ListPositionParseResult;
import com.dorvavia.cm.webservice.requesthandler.parser.ListPositionPathParserFactory;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ListActionProcessListPosition implements ListAction
{
    private final ListPositionPathParserFactory listPositionPathParserFactory;
    private final ListAction listActionNoListPosition;
    private final ListWithPositionAction listWithPositionAction;

    public ListActionProcessListPosition(ListPositionPathParserFactory listPositionPathParserFactory,
            ListAction listActionNoListPosition,
            ListWithPositionAction listWithPositionAction)
    {
        this.listPositionPathParserFactory = listPositionPathParserFactory;
        this.listActionNoListPosition = listActionNoListPosition;
        this.listWithPositionAction = listWithPositionAction;
    }

    @Override
    public void perform(ContentId contentId, Content content,
            String contentListName, ContentList list, String path,
            String queryString, HttpServletRequest servletRequest,
            HttpServletResponse servletResponse, ActionContext actionContext)
            throws Exception
    {
        ListPositionParseResult listPositionParseResult = listPositionPathParserFactory.createListPositionParseResult(path);
        
        if (!listPositionParseResult.hasPosition())
        {
            listActionNoListPosition.perform(contentId, content,
                    contentListName, list, path, queryString, servletRequest,
                    servletResponse, actionContext);
        }
        else
        {
            // The position is an Integer here and is unboxed to int in the call below, so a parse
            // result that reports a position must return a non-null value.
            Integer position = listPositionParseResult.getPosition();

            listWithPositionAction.perform(contentId, contentListName, list,
                    position, path, queryString, servletRequest, servletResponse, actionContext);
        }
    }
}
