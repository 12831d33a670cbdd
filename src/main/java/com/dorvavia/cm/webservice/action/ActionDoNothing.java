/*
 * A no-op Action: perform returns at once without touching the request, response or context, for
 * places where an Action is required but no work should happen.
 */
package com.dorvavia.cm.webservice.action;

import com.dorvavia.cm.webservice.requesthandler.Action;
import com.dorvavia.cm.webservice.requesthandler.ActionContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Does nothing.
 */
public class ActionDoNothing implements Action {

    @Override
    public void perform(String path, String queryParameters,
            HttpServletRequest request, HttpServletResponse response,
            ActionContext actionContext) throws Exception {
    }

}
