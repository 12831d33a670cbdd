/*
 * Flushes the given content's cache and ignores the id, path, query, request, response and
 * context.
 */
package com.dorvavia.cm.webservice;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.webservice.requesthandler.ActionContext;
import com.dorvavia.cm.webservice.requesthandler.ContentAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ContentActionFlushContent implements ContentAction {
    @Override
    public void perform(ContentId contentId,
                        Content content,
                        String path,
                        String queryParameters,
                        HttpServletRequest request,
                        HttpServletResponse response,
                        ActionContext actionContext) throws Exception {
        // The content argument must not be null, since flushCache is called on it directly.
        content.flushCache();
    }

}
