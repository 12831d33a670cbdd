/*
 * Builds the request handler for PUT requests, which update the content named in the request URI
 * or, when that content does not exist, create it under an external id. createHandler routes the
 * content service through a content-type check into an ActionProcessContentId. That action first
 * branches on whether the path carries a content id, then on whether the content exists. Existing
 * content goes through a permission check and ActionUpdateContent, followed by a commit and an
 * Atom response. Missing content goes to the create builder from dep.createActionFactory. The
 * permission handler and the no-id action are built once in the constructor and shared by every
 * handler this factory creates.
 */
package com.dorvavia.cm.webservice;

import com.dorvavia.cm.webservice.action.ActionAssignExternalId;
import com.dorvavia.cm.webservice.action.ActionInternalError;
import com.dorvavia.cm.webservice.action.ActionMethodNotAllowed;
import com.dorvavia.cm.webservice.action.ActionPermissionHandler;
import com.dorvavia.cm.webservice.action.ActionUpdateContent;
import com.dorvavia.cm.webservice.action.ActionValidateContentType;
import com.dorvavia.cm.webservice.action.ContentActionChain;
import com.dorvavia.cm.webservice.action.ContentIdActionEnsureIsExternalId;
import com.dorvavia.cm.webservice.action.ContentIdActionValidateContent;
import com.dorvavia.cm.webservice.exceptionhandler.ExceptionHandler;
import com.dorvavia.cm.webservice.exceptionhandler.ExceptionHandlerStandardException;
import com.dorvavia.cm.webservice.requesthandler.Action;
import com.dorvavia.cm.webservice.requesthandler.ActionProcessContentId;
import com.dorvavia.cm.webservice.requesthandler.ActionProcessServiceAction;
import com.dorvavia.cm.webservice.requesthandler.ContentAction;
import com.dorvavia.cm.webservice.requesthandler.ContentIdAction;
import com.dorvavia.cm.webservice.requesthandler.RequestHandler;
import com.dorvavia.cm.webservice.requesthandler.parser.ContentIdPathParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This RequestHandlerFactory creates (HTTP PUT)-style request handlers which
 * updates content created from the request body. The
 * content id must be specified in the request URI.
 * 
 * 
 */
public class RequestHandlerPutFactory implements RequestHandlerFactory {
    private final Dependencies dep;

    /**
     * Answer for a PUT that names no content: a method-not-allowed response that also names POST.
     * It is built once and reused by each handler.
     */
    private final Action actionNoContentId;

    private final List<String> acceptedContentServiceContentTypes;

    /**
     * A single permission check shared by all handlers and placed ahead of the update in each
     * update chain.
     */
    private final ActionPermissionHandler actionPermissionHandler;

    public RequestHandlerPutFactory(Dependencies dep) {
        this.dep = dep;

        this.actionPermissionHandler = new ActionPermissionHandler(
                dep.writePermissionHandler);
        this.actionNoContentId = new ActionMethodNotAllowed(
                "Must include content to update in PUT request URI", "POST");

        // Accepts only the content XML media type, and the list is not changed after construction.
        acceptedContentServiceContentTypes = new ArrayList<String>();
        acceptedContentServiceContentTypes
                .add("application/dorvavia-content+xml");
    }

    @Override
    public RequestHandler createHandler() {
        // Exceptions are handed to this handler, which is given dep.responseErrorHandler to write
        // the error reply.
        ExceptionHandler exceptionHandler = new ExceptionHandlerStandardException(dep.responseErrorHandler);        
        // Update path: ActionUpdateContent, followed by a commit and dep.respondWithAtomAction.
        // Create path: commitAndRespond with an ActionAssignExternalId step, which is given an
        // ActionInternalError with the quoted message, then the create-specific Atom response.
        // Content ids are parsed with the parser that resolves external ids.
        ActionValidateContentType actionValidateContentTypeForContentService = new ActionValidateContentType(
                acceptedContentServiceContentTypes,
                true,
                createActionChainForUpdatingContent(createActionUpdateContent(
                        dep.relativeContentLocationResolver, new ContentActionCommitContent(),
                        dep.respondWithAtomAction), dep.createActionFactory.commitAndRespond(
                        new ActionAssignExternalId(new ActionInternalError("Tried to set external ID with non-external ID")),
                        new ContentActionChain(dep.respondWithAtomActionForCreate)), dep
                        .contentIdPathParserResolveExternalIds));

        // Only the content service is registered here. ActionProcessServiceAction chooses from
        // this map using dep.pathSplitter, and this map holds no entry for any other name.
        Map<String, Action> actions = new HashMap<String, Action>();

        actions.put("content", actionValidateContentTypeForContentService);

        Action processServiceAction = new ActionProcessServiceAction(actions,
                dep.pathSplitter);

        return new RequestHandler(processServiceAction, exceptionHandler);
    }

    /**
     * Builds the update action. The varargs post actions are combined into one ContentActionChain
     * and handed to ActionUpdateContent as its single post action, together with the given
     * location resolver.
     */
    protected ActionUpdateContent createActionUpdateContent(
            ContentLocationResolver contentLocationResolver,
            ContentAction ... postContentActions) {
        ContentAction postContentAction = 
            new ContentActionChain(postContentActions);
        
        return new ActionUpdateContent(dep.writePermissionHandler,
                dep.responseErrorHandler, dep.cmServer, dep.contentRequestValidator, dep.headerFactory,
                contentLocationResolver, dep.xmlValidatorCommon,
                dep.xmlTransformerUpdate, dep.xmlImporter, dep.contentXMLWebService, postContentAction);
    }

    protected ActionProcessContentId createActionChainForUpdatingContent(ActionUpdateContent actionUpdateContent,
            ContentActionChain postImportAction, ContentIdPathParser contentIdPathParser) {
        ContentActionChain actionChain = new ContentActionChain();

        // The permission handler is added before the update action in the same chain.
        actionChain.add(actionPermissionHandler);
        actionChain.add(actionUpdateContent);

        // postImportAction becomes the post-commit action of the create builder. The wrapper lets
        // the result be used where a ContentIdAction is needed.
        ContentIdAction createAndImportContentAction = new ContentIdActionWrapper(
        		dep.createActionFactory.actionCreateContent(postImportAction));

        // Missing content is created only when its id passes the external-id check; otherwise
        // dep.resourceNotFoundAction answers.
        ContentIdAction actionNotExternalIdAssignExternalAndRespond = 
            new ContentIdActionEnsureIsExternalId(createAndImportContentAction, dep.resourceNotFoundAction);
        
        // Given dep.cmServer, this action chooses between the update chain and the create path.
        ContentIdActionValidateContent updateOrCreateAction = new ContentIdActionValidateContent(
                actionChain, actionNotExternalIdAssignExternalAndRespond, dep.cmServer);

        // no content id in the path: answer with "method not allowed"
        // otherwise, answer based on whether the content exists
        // if content exists: update
        // else: ensure is external id, create with external id, respond

        ActionProcessContentId actionProcessContentId = new ActionProcessContentId(
                actionNoContentId, updateOrCreateAction,
                contentIdPathParser);

        return actionProcessContentId;
    }
}
