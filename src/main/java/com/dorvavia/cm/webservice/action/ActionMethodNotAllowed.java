/*
 * Always fails by throwing a MethodNotAllowedException built from the stored message and
 * allowed-methods string, whatever the request.
 */
package com.dorvavia.cm.webservice.action;

import com.dorvavia.cm.webservice.exceptionhandler.MethodNotAllowedException;
import com.dorvavia.cm.webservice.requesthandler.Action;
import com.dorvavia.cm.webservice.requesthandler.ActionContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ActionMethodNotAllowed implements Action {

    private String message;
    /**
     * Passed into the exception unchanged; no format is checked or imposed here.
     */
    private String allowedMethods;

    public ActionMethodNotAllowed(String message, String allowedMethods) {
        this.message = message;
        this.allowedMethods = allowedMethods;
    }


    @Override
    public void perform(String path, String queryParameters,
            HttpServletRequest request, HttpServletResponse response,
            ActionContext actionContext) throws Exception {
        // Thrown on every call, so nothing placed after this action in a sequence runs.
        throw new MethodNotAllowedException(message, allowedMethods);
    }
}
