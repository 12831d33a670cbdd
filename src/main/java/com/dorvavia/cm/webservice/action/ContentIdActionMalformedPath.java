/*
 * Terminal content-id action that always fails by throwing MalformedPathException with the
 * requested path in its message. Nothing is written to the response here; the error reaches the
 * response only through whatever catches the exception.
 */
package com.dorvavia.cm.webservice.action;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.webservice.requesthandler.ActionContext;
import com.dorvavia.cm.webservice.requesthandler.ContentIdAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ContentIdActionMalformedPath implements ContentIdAction {
    @Override
    public void perform(ContentId contentId, String listAndOperationName,
            String queryString, HttpServletRequest originalRequest,
            HttpServletResponse originalResponse, ActionContext actionContext)
            throws Exception {
        throw new MalformedPathException("Path " + listAndOperationName
                + " does not contain a content list name.");
    }
}
