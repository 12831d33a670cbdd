package com.dorvavia.cm.webservice;

import com.dorvavia.cm.webservice.action.ActionPermissionHandler;
import com.dorvavia.cm.webservice.action.ActionResourceNotFound;
import com.dorvavia.cm.webservice.action.ContentActionChain;
import com.dorvavia.cm.webservice.action.ContentActionCreateNewVersionAndDispatch;
import com.dorvavia.cm.webservice.action.ContentIdActionMalformedPath;
import com.dorvavia.cm.webservice.action.ContentIdActionValidateContent;
import com.dorvavia.cm.webservice.action.ListNameActionValidateListName;
import com.dorvavia.cm.webservice.exceptionhandler.ExceptionHandler;
import com.dorvavia.cm.webservice.exceptionhandler.ExceptionHandlerStandardException;
import com.dorvavia.cm.webservice.publish.StringTranslator;
import com.dorvavia.cm.webservice.publish.StringTranslatorLayoutContentListName;
import com.dorvavia.cm.webservice.requesthandler.Action;
import com.dorvavia.cm.webservice.requesthandler.ActionProcessContentId;
import com.dorvavia.cm.webservice.requesthandler.ActionProcessServiceAction;
import com.dorvavia.cm.webservice.requesthandler.ContentAction;
import com.dorvavia.cm.webservice.requesthandler.ContentActionParseListNameAndDispatch;
import com.dorvavia.cm.webservice.requesthandler.ContentIdAction;
import com.dorvavia.cm.webservice.requesthandler.ListAction;
import com.dorvavia.cm.webservice.requesthandler.ListActionProcessListPosition;
import com.dorvavia.cm.webservice.requesthandler.ListWithPositionAction;
import com.dorvavia.cm.webservice.requesthandler.RequestHandler;
import com.dorvavia.cm.webservice.requesthandler.parser.ContentIdPathParser;
import com.dorvavia.cm.webservice.requesthandler.parser.ContentIdPathParserImpl;
import com.dorvavia.cm.webservice.requesthandler.parser.EncodedStringParser;
import com.dorvavia.cm.webservice.requesthandler.parser.EncodedStringParserNoEncoding;
import com.dorvavia.cm.webservice.requesthandler.parser.ListNamePathParser;
import com.dorvavia.cm.webservice.requesthandler.parser.ListNamePathParserImpl;
import com.dorvavia.cm.webservice.requesthandler.parser.ListPositionParser;
import com.dorvavia.cm.webservice.requesthandler.parser.ListPositionPathParserFactory;
import com.dorvavia.cm.webservice.requesthandler.parser.ListPositionPathParserImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * Factory for list request handlers
 */
public class RequestHandlerListFactory {

    /**
     * Creates a request handler for list requests, dispatching the "feed" and
     * "content" services.
     * @param dep Dependencies
     * @param positionListAction Action to perform when a list position is given.
     * @param noPositionListAction Action to perform when no list position is given.
     * @param contentAction Action to handle a "content" service in the URI
     * @param atomResponseActionContent not used
     * @return A request handler for list requests.
     */
    public RequestHandler createListRequestHandler(Dependencies dep, 
            ListWithPositionAction positionListAction, 
            ListAction noPositionListAction, Action contentAction,
            ContentAction atomResponseActionContent) {

        // feed with positon action

        ListPositionParser listPositionParser = new ListPositionParser();        
        // Splits the rest of the path into an optional list position.
        // ListActionProcessListPosition then sends requests with a position to positionListAction
        // and requests without one to noPositionListAction.
        ListPositionPathParserFactory listPositionPathParserFactory = new ListPositionPathParserImpl(
            listPositionParser, dep.pathSplitter);
        ListAction listAction = new ListActionProcessListPosition(
                listPositionPathParserFactory, noPositionListAction, positionListAction);
    
        // feed action
        
        StringTranslator stringTranslator = new StringTranslatorLayoutContentListName(dep.cmServer);

        // check list name and execution listAction

        ListNameActionValidateListName listActionValidateListName =
            new ListNameActionValidateListName(listAction, dep.contentListResolver, stringTranslator);

        // parse list name from URI
        
        EncodedStringParser encodedStringParser = new EncodedStringParserNoEncoding();
        
        // List names are read from the path undecoded, as in the GET feed.
        ListNamePathParser listNamePathParser = 
            new ListNamePathParserImpl(encodedStringParser, dep.pathSplitter);

        // malformed path case
        
        ContentIdAction malformedPathContentIdAction = new ContentIdActionMalformedPath();
        
        // create a new version and perform the list op on this version

        ContentAction processList = 
            new ContentActionCreateNewVersionAndDispatch( 
                dep.cmServer,
                new ContentActionParseListNameAndDispatch( 
                    listActionValidateListName, 
                    listNamePathParser,
                    malformedPathContentIdAction           
            ));
        
        // combine with permission check on write.

        ContentActionChain actionChain = new ContentActionChain();
        
        // Added before processList so the write permission check runs before a new version is
        // created.
        actionChain.add(new ActionPermissionHandler(dep.writePermissionHandler));
        // processList creates a new version and runs the list operation on that version, not on
        // the current one.
        actionChain.add(processList);
        
        // validate content id

        ContentIdAction contentIdActionProcessList = new ContentIdActionValidateContent(
                    actionChain, dep.resourceNotFoundAction,
                    dep.cmServer);
        
        // no content id given
                
        Action noContentIdAction = new ActionResourceNotFound();
               
        // This factory builds its own id path parser from dep.contentIdParserResolveExternalIds,
        // so external ids are accepted here as well.
        ContentIdPathParser contentIdPathParser = 
            new ContentIdPathParserImpl(dep.contentIdParserResolveExternalIds, dep.pathSplitter);

        // Unlike the GET factory, a missing content id is answered as resource not found, not as a
        // malformed path.
        Action feedAction = new ActionProcessContentId(noContentIdAction,
            contentIdActionProcessList, contentIdPathParser);
        
        // combined list action for all paths
        
        Map<String, Action> actions = new HashMap<String, Action>();
        
        actions.put("feed", feedAction);
        // The caller's content action is registered unchanged; only "feed" is built here.
        actions.put("content", contentAction);

        // Only "feed" and "content" exist for list requests, so any other service name is not in
        // the map.
        Action processServiceAction =
            new ActionProcessServiceAction(actions, dep.pathSplitter);

        ExceptionHandler exceptionHandler =
            new ExceptionHandlerStandardException(dep.responseErrorHandler);
            
        RequestHandler requestHandler = 
            new RequestHandler(processServiceAction, exceptionHandler);
        
        return requestHandler;
    }
}
