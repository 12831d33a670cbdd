/*
 * Adapts a list action to a positioned list action by always supplying position 0. The content
 * object is not forwarded, because the positioned action's signature has no parameter for it.
 */
package com.dorvavia.cm.webservice.action;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.webservice.requesthandler.ActionContext;
import com.dorvavia.cm.webservice.requesthandler.ListAction;
import com.dorvavia.cm.webservice.requesthandler.ListWithPositionAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ListActionDefaultPosition implements ListAction {
    private final ListWithPositionAction listWithPositionAction;
    
    /**
     * Every call through this adapter uses this value, so callers that need another position must
     * use the positioned action directly.
     */
    public static final int DEFAULT_POSITION = 0;
    
    public ListActionDefaultPosition(ListWithPositionAction listWithPositionAction) {
        this.listWithPositionAction = listWithPositionAction;
    }

    @Override
    public void perform(ContentId cid, Content content, String listName,
            ContentList contentList, String operationName, String query,
            HttpServletRequest originalRequest,
            HttpServletResponse originalResponse, ActionContext actionContext)
            throws Exception {
        listWithPositionAction.perform(cid, listName, contentList, DEFAULT_POSITION, operationName, query, originalRequest, originalResponse, actionContext);
    }
}
