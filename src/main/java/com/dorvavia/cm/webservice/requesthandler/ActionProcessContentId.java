/*
 * Routes a request path by whether it starts with a content id. The parser splits the path. When
 * an id is found, it is stored in the shared ActionContext and the content-id action receives the
 * id plus only the rest of the path. Otherwise the fallback action receives the untouched path.
 */
package com.dorvavia.cm.webservice.requesthandler;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.webservice.requesthandler.parser.ContentIdParseResult;
import com.dorvavia.cm.webservice.requesthandler.parser.ContentIdPathParser;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ActionProcessContentId implements Action
{

    private final Action noContentIdAction;
    private final ContentIdAction contentIdAction;
    private final ContentIdPathParser contentIdPathParser;

    public ActionProcessContentId(Action noContentIdAction,
            ContentIdAction contentIdAction,
            ContentIdPathParser contentIdPathParser)
    {
        this.noContentIdAction = noContentIdAction;
        this.contentIdPathParser = contentIdPathParser;
        this.contentIdAction = contentIdAction;
    }

    @Override
    public void perform(String path, String queryString,
            HttpServletRequest servletRequest,
            HttpServletResponse servletResponse,
            ActionContext actionContext) throws Exception
    {
        ContentIdParseResult contentIdParseResult = contentIdPathParser
                .createContentIdParseResult(path);

        if (contentIdParseResult.hasContentId())
        {
            ContentId contentId = contentIdParseResult.getContentId();

            String remainingPath = contentIdParseResult.getRemainingPath();

            // The id is stored before dispatch so that actions further down the chain can read it
            // from the context.
            actionContext.setContentId(contentId);

            contentIdAction.perform(contentId,
                    remainingPath,
                    queryString, servletRequest,
                    servletResponse, actionContext);
        }
        else
        {
            // With no id, the path is passed on unchanged, so the fallback sees exactly what this
            // action received.
            noContentIdAction.perform(path, queryString, servletRequest,
                    servletResponse, actionContext);
        }
    }
}
