/*
 * Builds the request handlers for POST requests, where content is created from the request body.
 * createHandler assembles a publish action that places new content into a content list, a second
 * list action that reuses it, and a create-only action, then hands them with the shared
 * Dependencies to RequestHandlerListFactory. actionCreateContent, flushAndRespond and
 * commitAndRespond are public builders that other code can reuse with its own follow-up actions.
 * Each of them builds a new action graph on every call.
 */
package com.dorvavia.cm.webservice;

import com.dorvavia.cm.webservice.action.ActionCreateAndImportContent;
import com.dorvavia.cm.webservice.action.ActionValidateContentType;
import com.dorvavia.cm.webservice.action.ContentActionChain;
import com.dorvavia.cm.webservice.action.ContentActionUnlockContent;
import com.dorvavia.cm.webservice.action.ContentImporterContentXML;
import com.dorvavia.cm.webservice.action.ListActionDefaultPosition;
import com.dorvavia.cm.webservice.action.ListWithPositionActionPublishContent;
import com.dorvavia.cm.webservice.publish.ContentListPublisher;
import com.dorvavia.cm.webservice.publish.ContentListPublisherImpl;
import com.dorvavia.cm.webservice.requesthandler.Action;
import com.dorvavia.cm.webservice.requesthandler.ContentAction;
import com.dorvavia.cm.webservice.requesthandler.ListAction;
import com.dorvavia.cm.webservice.requesthandler.RequestHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * This RequestHandlerFactory creates (HTTP POST)-style request handlers which
 * creates content from the request body.
 * 
 * The list action creates content and adds it to the content list.
 * 
 * The createContent action creates content. It does not add it to a list.
 * 
 */
public class RequestHandlerPostFactory implements RequestHandlerFactory {
    /**
     * Shared collaborators read by every builder method.
     */
    private final Dependencies dep;

    /**
     * Media types the create action accepts. The constructor fills it with the single content XML
     * type, and nothing changes it afterwards.
     */
    private final List<String> acceptedContentServiceContentTypes;

    public RequestHandlerPostFactory(Dependencies dep) {
        this.dep = dep;

        acceptedContentServiceContentTypes = new ArrayList<String>();
        acceptedContentServiceContentTypes
                .add("application/dorvavia-content+xml");
    }

    /**
     * Each call builds new publisher and action objects, so two handlers never share these
     * instances.
     */
    @Override
    public RequestHandler createHandler() {
        ContentListPublisher contentListPublisher = new ContentListPublisherImpl(
                dep.cmServer, dep.contentListResolver);
        
        ListWithPositionActionPublishContent publishAction = new ListWithPositionActionPublishContent(
                dep.atomEntryIdTagExtractor,
                dep.cmServer, dep.contentIdParserResolveExternalIds,
                contentListPublisher, dep.contentXMLWebService, dep.responseErrorHandler, 
                dep.headerFactory, dep.relativeContentLocationResolverPreservingQueryParameters, 
                dep.writePermissionHandler, dep.tagDomainResolver, dep.respondWithAtomAction);

        // The same publishAction is wrapped here, so both list routes end in the same publish
        // step.
        ListAction noPositionListAction = new ListActionDefaultPosition(
                publishAction);

        RequestHandlerListFactory requestHandlerListFactory = new RequestHandlerListFactory();
        
        // Created content is answered with the create-specific Atom response, while list
        // publishing uses dep.respondWithAtomAction.
        ActionValidateContentType actionCreateContent = actionCreateContent(dep.respondWithAtomActionForCreate);

        return requestHandlerListFactory.createListRequestHandler(dep,
                publishAction, noPositionListAction, actionCreateContent, 
                dep.respondWithAtomAction);
    }

    /**
     * Returns an ActionValidateContentType built over the accepted types. It wraps a
     * create-and-import action whose importer uses the create-specific XML transformer and
     * validator, and postCommitAction is passed to that action. A new object graph is built on
     * each call.
     */
    public ActionValidateContentType actionCreateContent(ContentAction postCommitAction) {
        ActionValidateContentType actionCreateContent = new ActionValidateContentType(
                acceptedContentServiceContentTypes,
                true,
                new ActionCreateAndImportContent(postCommitAction, dep.responseErrorHandler,
                        new ContentImporterContentXML(
                                dep.xmlImporter, dep.xmlTransformerCreate,
                                dep.xmlValidatorCreate)));

        return actionCreateContent;
    }

    /**
     * Builds a four-step chain. preFlushAction is wrapped so that a plain Action can sit among the
     * ContentAction steps. New flush and unlock actions are created on each call, so separate
     * chains never share them.
     */
    public ContentActionChain flushAndRespond(Action preFlushAction, ContentAction postFlushAction) {
        // chain: pre-flush action, flush, unlock, then the post-flush action
        ContentActionChain responseChainWithFlush = new ContentActionChain();

        ContentAction flushContentAction = new ContentActionFlushContent();
        ContentAction unlockContentAction = new ContentActionUnlockContent();

        responseChainWithFlush.add(new ContentActionWrapper(preFlushAction));
        responseChainWithFlush.add(flushContentAction);
        responseChainWithFlush.add(unlockContentAction);
        responseChainWithFlush.add(postFlushAction);
        
        return responseChainWithFlush;
    }
    
    /**
     * Works like flushAndRespond, but a single commit step takes the place of the flush and unlock
     * steps.
     */
    public ContentActionChain commitAndRespond(Action preCommitAction,
            ContentAction postCommitAction) {
        // chain: pre-commit action, commit, then the post-commit action
        ContentAction commitContentAction = new ContentActionCommitContent();
        ContentActionChain responseChainWithCommit = new ContentActionChain();
        
        responseChainWithCommit.add(new ContentActionWrapper(preCommitAction));
        responseChainWithCommit.add(commitContentAction);
        responseChainWithCommit.add(postCommitAction);
        
        return responseChainWithCommit;
    }

}
