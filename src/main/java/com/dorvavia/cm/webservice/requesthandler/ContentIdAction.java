/*
 * Step in the chain that acts on a parsed content id and the path left after it.
 */
package com.dorvavia.cm.webservice.requesthandler;

import com.dorvavia.cm.ContentId;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface ContentIdAction
{
    void perform(ContentId contentId, String path, String queryString, HttpServletRequest servletRequest,
            HttpServletResponse response, ActionContext actionContext) throws Exception;
}
