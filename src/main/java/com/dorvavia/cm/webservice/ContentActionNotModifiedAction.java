/*
 * Sets only the response status and ignores the content and all other arguments, so no body or
 * headers are written here.
 */
package com.dorvavia.cm.webservice;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.webservice.requesthandler.ActionContext;
import com.dorvavia.cm.webservice.requesthandler.ContentAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A ContentAction that responds with a 304 not modified status.
 *
 */
public class ContentActionNotModifiedAction implements ContentAction {
    @Override
    public void perform(ContentId contentId,
                        Content content,
                        String path,
                        String queryParameters,
                        HttpServletRequest request,
                        HttpServletResponse response,
                        ActionContext actionContext)
        throws Exception {
        // Setting the status does not commit the response, so later code can still change it.
        response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
    }
}
