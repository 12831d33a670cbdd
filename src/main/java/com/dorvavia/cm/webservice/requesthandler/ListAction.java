/*
 * Step in the chain that acts on a resolved content list, given with its name, its owning content
 * id and content, and the remaining path.
 */
package com.dorvavia.cm.webservice.requesthandler;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.collections.ContentList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface ListAction
{
    void perform(ContentId contentId, Content content, String contentListName, ContentList list, String path,
            String queryString, HttpServletRequest servletRequest, HttpServletResponse servletResponse,
            ActionContext actionContext) throws Exception;
}
