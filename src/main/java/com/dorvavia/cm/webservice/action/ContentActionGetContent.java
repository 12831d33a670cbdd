/*
 * Answers a read of a content item by negotiating between the content XML format and Atom. perform
 * delegates to getContentAction and maps its failures: CMException becomes 404,
 * ContentWriteException 500 and BadRequestException 400 through the ResponseErrorHandler. An
 * IOException is wrapped in ActionFailedException, and any other exception is rethrown unchanged.
 * getContentAction ranks the two offered MIME types against the Accept header. It then either
 * writes content XML through ContentWriterXml or hands the whole request to the injected Atom
 * action.
 */
package com.dorvavia.cm.webservice.action;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.webservice.ResponseErrorHandler;
import com.dorvavia.cm.webservice.contenttypes.AcceptedType;
import com.dorvavia.cm.webservice.contenttypes.ContentTypeSelector;
import com.dorvavia.cm.webservice.contenttypes.SelectedType;
import com.dorvavia.cm.webservice.contentxml.ContentWriteException;
import com.dorvavia.cm.webservice.contentxml.ContentWriterXml;
import com.dorvavia.cm.webservice.exception.NotAcceptableException;
import com.dorvavia.cm.webservice.requesthandler.ActionContext;
import com.dorvavia.cm.webservice.requesthandler.ContentAction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ContentActionGetContent implements ContentAction {
    private static final String ATOM_MIME_TYPE = "application/atom+xml";

    private final ContentWriterXml contentXMLContentWriter;
    private final ResponseErrorHandler responseErrorHandler;
    private final ContentTypeSelector contentTypeSelector;
    /**
     * Delegate used when Atom is chosen; it receives exactly the arguments perform was given.
     */
    private final ContentAction respondWithAtomXmlAction;

    public ContentActionGetContent(PolicyCMServer cmServer, ContentTypeSelector contentTypeSelector, ContentWriterXml contentXMLContentWriter,
            ResponseErrorHandler responseErrorHandler, ContentAction respondWithAtomXmlAction) {
        this.contentTypeSelector = contentTypeSelector;
        this.contentXMLContentWriter = contentXMLContentWriter;
        this.responseErrorHandler = responseErrorHandler;
        this.respondWithAtomXmlAction = respondWithAtomXmlAction;
    }

    @Override
    public void perform(ContentId contentId, Content content, String path, String queryParameters, HttpServletRequest request,
            HttpServletResponse response, ActionContext actionContext) throws Exception {
        try {
            getContentAction(request, contentId, content, response, path, queryParameters, actionContext);
        } catch (Exception e) {
            // The checks run in order, and the first matching type decides the status. A
            // CMException from any step is reported as 404 with the requested id's string. The
            // NotAcceptableException thrown by getContentAction also passes through this chain; it
            // is answered with 400 only if it is a BadRequestException, and is otherwise rethrown.
            if (e instanceof CMException) {
                responseErrorHandler.handleError(response, 404, "Couldn't find content with ID " + contentId.getContentIdString(), e);
            } else if (e instanceof ContentWriteException) {
                responseErrorHandler.handleError(response, 500, "Couldn't write XML: " + e.getMessage(), e);
            } else if (e instanceof BadRequestException) {
                responseErrorHandler.handleError(response, 400, e.getMessage(), e);
            } else if (e instanceof IOException) {
                // An IOException is not turned into an error response; it is wrapped with its
                // cause kept, leaving the caller to handle it.
                throw new ActionFailedException("Couldn't perform action due to exception", e);
            } else {
                throw e;
            }
        }
    }

    private void getContentAction(HttpServletRequest request, ContentId contentId, Content content, HttpServletResponse response, String path,
            String queryParameters, ActionContext actionContext) throws Exception {
        String acceptHeader = request.getHeader("Accept");
        // These are the only two formats this action can produce; the selector matches the Accept
        // header against exactly these.
        List<String> contentTypes = new ArrayList<String>();
        contentTypes.add("application/dorvavia-content+xml");
        contentTypes.add(ATOM_MIME_TYPE);
        List<AcceptedType> prioritizedContentTypes = contentTypeSelector.getPrioritizedContentTypes(acceptHeader, contentTypes);
        // When the selector ranks no types, content XML is written instead of refusing the
        // request.
        if (prioritizedContentTypes.isEmpty()) {
            contentXMLContentWriter.writeContent(content, response, new SelectedType(new AcceptedType("application/dorvavia-content+xml"),
                    "application/dorvavia-content+xml"));
            return;
        }
        // Entries are tried in the selector's order, and the first entry matching either format
        // decides the response. The selector's ranking alone therefore chooses between Atom and
        // content XML when both are acceptable.
        for (AcceptedType type : prioritizedContentTypes) {
            if (type.matches(ATOM_MIME_TYPE)) {
                respondWithAtomXmlAction.perform(contentId, content, path, queryParameters, request, response, actionContext);
                return;
            } else if (type.matches("application/dorvavia-content+xml")) {
                // The matched AcceptedType is passed on with the chosen MIME type, whereas the
                // empty-ranking fallback above builds a fresh AcceptedType.
                contentXMLContentWriter.writeContent(content, response, new SelectedType(type, "application/dorvavia-content+xml"));
                return;
            }
        }
        // Reached only when the ranking was non-empty but no entry matched either offered format.
        throw new NotAcceptableException("ContentType not acceptable");
    }
}
