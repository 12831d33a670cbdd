/*
 * Action contract for requests addressed by list name only. Unlike list actions, it receives the
 * content and list name but no ContentList object, and it may throw any exception.
 */
package com.dorvavia.cm.webservice.action;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.webservice.requesthandler.ActionContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface ListNameAction {
    void perform(ContentId cid, Content content, String listName,
            String operationName, String query,
            HttpServletRequest originalRequest,
            HttpServletResponse originalResponse, ActionContext actionContext)
            throws Exception;
}
