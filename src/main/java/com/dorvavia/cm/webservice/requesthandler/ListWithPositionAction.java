/*
 * Step in the chain that acts on a specific index of a named content list, given the owning
 * content id and the path.
 */
package com.dorvavia.cm.webservice.requesthandler;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.collections.ContentList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface ListWithPositionAction
{
    void perform(ContentId contentId, String contentListName,
            ContentList list, int position, String path, String queryString,
            HttpServletRequest servletRequest,
            HttpServletResponse servletResponse, ActionContext actionContext)
            throws Exception;
}
