/*
 * Always fails by throwing an InternalServerErrorException with the message given at construction,
 * ignoring its arguments, so it fits as a fallback branch such as the one ActionAssignExternalId
 * runs for ids that are not external.
 */
package com.dorvavia.cm.webservice.action;

import com.dorvavia.cm.webservice.requesthandler.Action;
import com.dorvavia.cm.webservice.requesthandler.ActionContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Throws {@link InternalServerErrorException} with specified message
 */
public class ActionInternalError implements Action {

    private final String message;

    public ActionInternalError(String message) {
        this.message = message;
    }

    @Override
    public void perform(String path, String queryParameters,
            HttpServletRequest request, HttpServletResponse response,
            ActionContext actionContext) throws Exception {
        throw new InternalServerErrorException(message);
    }

}
