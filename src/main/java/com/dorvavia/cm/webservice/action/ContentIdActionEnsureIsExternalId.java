/*
 * Routes a request to one of two content-id actions by the runtime type of the id. Ids that are
 * ExternalContentId, or a subclass of it, go to the first constructor argument, and all others go
 * to the second. Neither branch alters the arguments, so the class only dispatches.
 */
package com.dorvavia.cm.webservice.action;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.webservice.requesthandler.ActionContext;
import com.dorvavia.cm.webservice.requesthandler.ContentIdAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ContentIdActionEnsureIsExternalId implements ContentIdAction {
    private final ContentIdAction externalIdAction;
    private final ContentIdAction notExternalIdAction;
    
    public ContentIdActionEnsureIsExternalId(ContentIdAction externalIdAction, ContentIdAction notExternalIdAction) {
        this.externalIdAction = externalIdAction;
        this.notExternalIdAction = notExternalIdAction;
    }
    
    @Override
    public void perform(ContentId contentId, String listAndOperationName,
            String queryString, HttpServletRequest originalRequest,
            HttpServletResponse originalResponse, ActionContext actionContext)
            throws Exception {
        // A null contentId fails the instanceof test and so takes the not-external branch.
        if (contentId instanceof ExternalContentId) {
            externalIdAction.perform(contentId, listAndOperationName, queryString, originalRequest, originalResponse, actionContext);
        } else {
            notExternalIdAction.perform(contentId, listAndOperationName, queryString, originalRequest, originalResponse, actionContext);
        }
        
    }
}
