/*
 * Content action that only releases the lock on the given content; every other argument, including
 * the request and response, is ignored and nothing is written to the response.
 */
package com.dorvavia.cm.webservice.action;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.webservice.requesthandler.ActionContext;
import com.dorvavia.cm.webservice.requesthandler.ContentAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ContentActionUnlockContent implements ContentAction {
    
    @Override
    public void perform(ContentId contentId, Content content,
            String listAndOperationName, String queryString,
            HttpServletRequest originalRequest,
            HttpServletResponse originalResponse, ActionContext actionContext)
            throws Exception {
        content.unlock();
    }

}
