/*
 * Checks the request's Content-Type against a list of allowed prefixes, throwing
 * NotAcceptableException on a mismatch, and then runs the optional postAction. A missing or empty
 * type passes only when allowEmptyContentType is set.
 */
package com.dorvavia.cm.webservice.action;

import com.dorvavia.cm.webservice.exception.NotAcceptableException;
import com.dorvavia.cm.webservice.requesthandler.Action;
import com.dorvavia.cm.webservice.requesthandler.ActionContext;
import com.dorvavia.util.StringUtil;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ActionValidateContentType implements Action {

    /**
     * Matched by prefix and case-sensitively, so "text/xml" accepts "text/xml; charset=UTF-8" but
     * not "TEXT/XML"; an empty list rejects every non-empty type.
     */
    private final List<String> allowedContentTypes;
    private final Action postAction;
    private final boolean allowEmptyContentType;

    public ActionValidateContentType(List<String> allowedContentTypes, boolean allowEmptyContentType, Action postAction) {
        this.allowedContentTypes = allowedContentTypes;
        this.allowEmptyContentType = allowEmptyContentType;
        this.postAction = postAction;
    }

    @Override
    public void perform(String path, String queryParameters,
            HttpServletRequest request, HttpServletResponse response,
            ActionContext actionContext) throws Exception {
        String contentType = request.getContentType();

        if (!StringUtil.isEmpty(contentType)) {
            boolean accepted = false;

            for (String acceptedHeader : allowedContentTypes) {
                if (contentType.startsWith(acceptedHeader)) {
                    accepted = true;

                    break;
                }
            }

            if (!accepted) {
                throw new NotAcceptableException("Content type, " +
                        contentType + " is not accepted");
            }
        } else if (!allowEmptyContentType) {
            throw new NotAcceptableException("Content type is required");
        }

        // Skipped when null, so the class can be used for validation alone; a rejection above
        // means it never runs.
        if (postAction != null) {
            postAction.perform(path, queryParameters, request, response, actionContext);
        }
    }


}
