/*
 * Maps an external content id to the external id of its change list by appending ".changes", then
 * hands that new id to the wrapped action. Any other kind of id is rejected with
 * MalformedPathException.
 */
package com.dorvavia.cm.webservice.action;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.webservice.requesthandler.ActionContext;
import com.dorvavia.cm.webservice.requesthandler.ContentIdAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ContentIdActionGetChangelist implements ContentIdAction {
    private final ContentIdAction getChangesAction;
    
    public ContentIdActionGetChangelist(ContentIdAction getChangesAction) {
        this.getChangesAction = getChangesAction;
    }

    @Override
    public void perform(ContentId contentId, String listAndOperationName,
            String queryString, HttpServletRequest originalRequest,
            HttpServletResponse originalResponse, ActionContext actionContext)
            throws Exception {
        if (contentId instanceof ExternalContentId) {
            ExternalContentId externalId = (ExternalContentId) contentId;
            String externalIdString = externalId.getExternalId();
            // For example, external id articles.sports becomes articles.sports.changes; the
            // original id is not passed on, so the wrapped action sees only the derived one.
            ExternalContentId changlistExternalId = new ExternalContentId(externalIdString + ".changes");
            getChangesAction.perform(changlistExternalId, listAndOperationName, 
                    queryString, originalRequest, originalResponse, actionContext);
        } else {
            // A null id also lands here, since instanceof is false for null.
            throw new MalformedPathException("Service can only be used with external ids");
        }
        
        
    }
}
