/*
 * Checks that content for the id exists on the CM server, then loads its policy, records the
 * policy's content in the shared ActionContext and passes that content to the wrapped content
 * action. Ids whose content does not exist go to a separate content-id action instead.
 */
package com.dorvavia.cm.webservice.action;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.webservice.requesthandler.ActionContext;
import com.dorvavia.cm.webservice.requesthandler.ContentAction;
import com.dorvavia.cm.webservice.requesthandler.ContentIdAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ContentIdActionValidateContent implements ContentIdAction {

    private final ContentAction contentAction;
    private final PolicyCMServer cmServer;
    private final ContentIdAction contentDoesNotExistAction;
    
    public ContentIdActionValidateContent(ContentAction contentAction, ContentIdAction contentDoesNotExistAction, PolicyCMServer cmServer) {
        this.contentAction = contentAction;
        this.contentDoesNotExistAction = contentDoesNotExistAction;
        this.cmServer = cmServer;
    }
    
    @Override
    public void perform(ContentId contentId, String listAndOperationName,
            String queryString, HttpServletRequest originalRequest,
            HttpServletResponse originalResponse, ActionContext actionContext)
            throws Exception {

        boolean contentExists = cmServer.contentExists(contentId);
        
        if (contentExists) {
            // If getPolicy returns null, neither action runs and nothing is written to the
            // response.
            Policy policy = cmServer.getPolicy(contentId);
            if (policy != null) {
                // The content is stored in the context before the action runs, so later steps that
                // share the context can read it; getContent is called once for the context and
                // once more for the argument.
                actionContext.setContent(policy.getContent());
                contentAction.perform(contentId, policy.getContent(), listAndOperationName, queryString,
                    originalRequest, originalResponse, actionContext);
            }
        } else {
            contentDoesNotExistAction.perform(contentId, listAndOperationName,
                queryString, originalRequest, originalResponse, actionContext);
        }
    }
}
