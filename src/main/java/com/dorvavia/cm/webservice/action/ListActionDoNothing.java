/*
 * List action that ignores all its arguments and writes nothing, leaving the response in whatever
 * state earlier steps set; its empty body cannot throw.
 */
package com.dorvavia.cm.webservice.action;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.webservice.requesthandler.ActionContext;
import com.dorvavia.cm.webservice.requesthandler.ListAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ListActionDoNothing implements ListAction {
    @Override
    public void perform(ContentId cid, Content content, String listName, ContentList contentList,
            String operationName, String query, HttpServletRequest originalRequest,
            HttpServletResponse originalResponse, ActionContext actionContext) {
    }   
}
