/*
 * Runs a fixed sequence of content-id actions in constructor order, passing each one the same
 * arguments and the same ActionContext instance.
 */
package com.dorvavia.cm.webservice.action;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.webservice.requesthandler.ActionContext;
import com.dorvavia.cm.webservice.requesthandler.ContentIdAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ContentIdActionChain implements ContentIdAction {
    private final ContentIdAction[] actions;
    
    public ContentIdActionChain(ContentIdAction... actions) {
        this.actions = actions;
    }

    @Override
    public void perform(ContentId contentId, String listAndContentName,
            String queryString, HttpServletRequest originalRequest,
            HttpServletResponse originalResponse, ActionContext actionContext)
            throws Exception {
        // An exception from one action stops the loop, so later actions never run; an empty chain
        // does nothing at all.
        for (ContentIdAction action: actions) {
            action.perform(contentId, listAndContentName, queryString, originalRequest, originalResponse, actionContext);
        }
    }
}
