/*
 * Adapts a plain Action to the ContentAction interface by dropping the content id and the content.
 * The path, query parameters, request, response and action context are forwarded unchanged.
 */
package com.dorvavia.cm.webservice;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.webservice.requesthandler.Action;
import com.dorvavia.cm.webservice.requesthandler.ActionContext;
import com.dorvavia.cm.webservice.requesthandler.ContentAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Wraps an Action so it can be executed as a ContentAction.
 * 
 */
public class ContentActionWrapper implements ContentAction {
    /**
     * The Action run on every call to perform.
     */
    private final Action action;

    public ContentActionWrapper(Action action) {
        this.action = action;
    }

    public void perform(ContentId contentId,
                        Content content,
                        String path, 
                        String queryParameters,
                        HttpServletRequest request,
                        HttpServletResponse response,
                        ActionContext actionContext)
        throws Exception {
        // Any exception from the wrapped action propagates unchanged to the caller of perform.
        action.perform(path, queryParameters, request, response, actionContext);
    }

}
