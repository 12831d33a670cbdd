/*
 * Runs response header setup from the content and request before delegating to another content
 * action; the header object and the wrapped action are both fixed at construction.
 */
package com.dorvavia.cm.webservice.action;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.webservice.requesthandler.ActionContext;
import com.dorvavia.cm.webservice.requesthandler.ContentAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ContentActionSetHeaders implements ContentAction {
    private final ResponseHeader responseHeader;
    private final ContentAction contentAction;
    
    public ContentActionSetHeaders(ResponseHeader responseHeader, ContentAction contentAction) {
        this.responseHeader = responseHeader;
        this.contentAction = contentAction;
    }

    @Override
    public void perform(ContentId contentId, Content content,
            String listAndOperationName, String queryString,
            HttpServletRequest originalRequest,
            HttpServletResponse originalResponse, ActionContext actionContext)
            throws Exception {
        // Headers go first because once the wrapped action writes body output the response may be
        // committed, and header changes made after that are lost.
        responseHeader.setContentHeaders(contentId, content, originalResponse, originalRequest);
        contentAction.perform(contentId, content, listAndOperationName, queryString, originalRequest, originalResponse, actionContext);
    }

}
