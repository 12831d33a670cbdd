/*
 * Calls the PermissionHandler with the content id and the response, then passes all seven
 * arguments unchanged to the wrapped action.
 */
package com.dorvavia.cm.webservice;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.webservice.requesthandler.ActionContext;
import com.dorvavia.cm.webservice.requesthandler.ContentAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A ContentActionCheckPermission is a ContentAction that performs the wrapped
 * ContentAction only if the PermissionHandler grants permission for the content.
 *
 */
public class ContentActionCheckPermission implements ContentAction {

    /**
     * Decides, for each content id, whether the wrapped action may run.
     */
    private final PermissionHandler permissionHandler;
    private final ContentAction contentAction;

    public ContentActionCheckPermission(ContentAction contentAction,
                                        PermissionHandler permissionHandler) {
        this.contentAction = contentAction;
        this.permissionHandler = permissionHandler;
    }

    @Override
    public void perform(ContentId contentId,
                        Content content,
                        String path, 
                        String queryParameters,
                        HttpServletRequest request,
                        HttpServletResponse response, 
                        ActionContext actionContext) throws Exception {
        // On a false result the wrapped action is skipped and nothing more is written here. The
        // response is handed to checkPermission, so whatever a refusal puts in it is left to the
        // handler.
        if (permissionHandler.checkPermission(contentId, response)) {
            contentAction.perform(contentId, content, path, queryParameters, request, response, actionContext);
        }
    }
}
