/*
 * Adapts a PermissionHandler to the ContentAction interface: performing it asks the handler to
 * check permission for the given content id, passing the response along to the handler. Only the
 * id is used; the content, path, query, request and context are ignored, and any exception from
 * the check propagates to the caller.
 */
package com.dorvavia.cm.webservice.action;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.webservice.PermissionHandler;
import com.dorvavia.cm.webservice.requesthandler.ActionContext;
import com.dorvavia.cm.webservice.requesthandler.ContentAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ActionPermissionHandler implements ContentAction {
    private final PermissionHandler permissionHandler;

    public ActionPermissionHandler(PermissionHandler permissionHandler) {
        this.permissionHandler = permissionHandler;
    }

    @Override
    public void perform(ContentId contentId, Content content, String path,
            String queryParameters, HttpServletRequest request,
            HttpServletResponse response, ActionContext actionContext) throws Exception {
        permissionHandler.checkPermission(contentId, response);
    }
}
