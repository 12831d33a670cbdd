/*
 * Copies the external id carried by the request's content id onto the content held in the
 * ActionContext, or hands the whole request to a fallback action when the id has no external form.
 * Both the id and the content must already be set on the context by earlier actions.
 */
package com.dorvavia.cm.webservice.action;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.webservice.requesthandler.Action;
import com.dorvavia.cm.webservice.requesthandler.ActionContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Assigns external id from the content id.
 */
public class ActionAssignExternalId implements Action {
    /**
     * Runs instead of the assignment when the id is not external, with the same arguments
     * unchanged.
     */
    private final Action notExternalIdAction;

    public ActionAssignExternalId(Action actionInternalError) {
        this.notExternalIdAction = actionInternalError;
    }

    @Override
    public void perform(String path, String queryParameters,
            HttpServletRequest request, HttpServletResponse response,
            ActionContext actionContext) throws Exception {
        ContentId contentId = actionContext.getContentId();
        Content content = actionContext.getContent();

        if (contentId instanceof ExternalContentId) {
            content.setExternalId(((ExternalContentId)contentId).getExternalId());
        } else {
            notExternalIdAction.perform(path, queryParameters, request, response, actionContext);
        }
    }
}
