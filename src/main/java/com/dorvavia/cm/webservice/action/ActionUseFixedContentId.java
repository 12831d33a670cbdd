/*
 * Runs a ContentIdAction against one content id fixed at construction instead of an id taken from
 * the request. Symbolic ids are translated through the CM server on each call, so the target
 * follows whatever the symbolic id currently resolves to; other ids are passed on as they are.
 */
package com.dorvavia.cm.webservice.action;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.webservice.requesthandler.Action;
import com.dorvavia.cm.webservice.requesthandler.ActionContext;
import com.dorvavia.cm.webservice.requesthandler.ContentIdAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Uses a fixed content id for the operation.
 */
public class ActionUseFixedContentId implements Action {

    private final ContentId contentId;
    private final ContentIdAction contentIdAction;
    private final PolicyCMServer cmServer;

    public ActionUseFixedContentId(PolicyCMServer cmServer, ContentId contentId, ContentIdAction contentIdAction) {
        this.cmServer = cmServer;
        this.contentId = contentId;
        this.contentIdAction = contentIdAction;
    }

    @Override
    public void perform(String path, String queryParameters,
            HttpServletRequest request, HttpServletResponse response,
            ActionContext actionContext) throws Exception {
        ContentId contentIdToUse = contentId;

        if (contentId.isSymbolicId()) {
            // Translating per call rather than once in the constructor keeps a changed mapping
            // visible; a translation failure propagates to the caller.
            contentIdToUse = cmServer.translateSymbolicContentId(contentId);
        }

        contentIdAction.perform(contentIdToUse, path, queryParameters, request, response, actionContext);
    }
}
