/*
 * Step in the request chain that acts on a content, given both its id and its loaded content,
 * along with the remaining path.
 */
package com.dorvavia.cm.webservice.requesthandler;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.Content;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface ContentAction
{
    void perform(ContentId contentId, Content content, String path, String queryString,
            HttpServletRequest servletRequest, HttpServletResponse servletResponse, ActionContext actionContext)
            throws Exception;
}
