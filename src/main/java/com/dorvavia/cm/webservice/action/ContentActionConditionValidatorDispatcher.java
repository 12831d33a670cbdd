/*
 * Routes a content request to one of two ContentActions by asking the ContentRequestValidator
 * whether the request's conditions hold for the given content. Exactly one handler runs per call,
 * with the arguments passed through unchanged, and exceptions from the validator or the chosen
 * handler propagate to the caller. Unlike ActionUpdateContent, which checks the same condition
 * itself under a metadata lock, this class takes no lock.
 */
package com.dorvavia.cm.webservice.action;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.servlet.impl.ContentRequestValidator;
import com.dorvavia.cm.webservice.requesthandler.ActionContext;
import com.dorvavia.cm.webservice.requesthandler.ContentAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Dispatches to {@link #conditionValidHandler} or {@link #conditionInvalidHandler} dependent on
 * the result of {@link ContentRequestValidator#isConditionSatisfied(javax.servlet.http.HttpServletRequest, com.dorvavia.cm.client.Content)}.
 */
public class ContentActionConditionValidatorDispatcher implements ContentAction {
    private final ContentAction conditionValidHandler;
    private final ContentAction conditionInvalidHandler;
    private final ContentRequestValidator contentRequestValidator;

    public ContentActionConditionValidatorDispatcher(ContentAction conditionValidHandler, ContentAction conditionInvalidHandler, ContentRequestValidator contentRequestValidator) {
        this.conditionValidHandler = conditionValidHandler;
        this.conditionInvalidHandler = conditionInvalidHandler;
        this.contentRequestValidator = contentRequestValidator;
    }

    @Override
    public void perform(ContentId contentId, Content content, String path, String queryParameters,
            HttpServletRequest request, HttpServletResponse response, ActionContext actionContext)
            throws Exception {
                // The condition is checked against the content passed in, not a copy freshly
                // loaded from the server.
                if (contentRequestValidator.isConditionSatisfied(request, content)) {
                    conditionValidHandler.perform(contentId, content, path, queryParameters, request, response, actionContext);
                } else {
                    conditionInvalidHandler.perform(contentId, content, path, queryParameters, request, response, actionContext);
                }
    }
}
