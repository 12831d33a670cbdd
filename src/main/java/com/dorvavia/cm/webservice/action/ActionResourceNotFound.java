/*
 * Always fails by throwing a ResourceNotFoundException whose message embeds the requested path.
 */
package com.dorvavia.cm.webservice.action;

import com.dorvavia.cm.webservice.requesthandler.Action;
import com.dorvavia.cm.webservice.requesthandler.ActionContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Throws {@link ResourceNotFoundException} with a generic message including
 * the path.
 */
public class ActionResourceNotFound implements Action {

    @Override
    public void perform(String path, String queryParameters,
            HttpServletRequest request, HttpServletResponse response,
            ActionContext actionContext) throws Exception {
        // For path "/a/b" the message reads "Resource not found. Path: /a/b"; a null path appears
        // as "null".
        throw new ResourceNotFoundException("Resource not found. Path: " + path);
    }

}
