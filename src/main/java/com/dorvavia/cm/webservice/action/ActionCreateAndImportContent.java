/*
 * Builds a content object from the request body through the ContentImporter, stores it in the
 * ActionContext and passes it to the wrapped ContentAction, then maps failures from either step to
 * HTTP responses. Invalid XML and SAX errors become 400, IllegalStateException becomes 409 as an
 * external id conflict, and CMException becomes 500, each logged as a warning and written through
 * the ResponseErrorHandler. BadRequestException is rethrown as is, and anything else is wrapped in
 * ActionFailedException. Because the try also covers the downstream action, that action's
 * exceptions are mapped the same way as import failures.
 */
package com.dorvavia.cm.webservice.action;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.webservice.ContentXMLWebService;
import com.dorvavia.cm.webservice.ResponseErrorHandler;
import com.dorvavia.cm.webservice.contentxml.InvalidXmlException;
import com.dorvavia.cm.webservice.requesthandler.Action;
import com.dorvavia.cm.webservice.requesthandler.ActionContext;
import com.dorvavia.cm.webservice.requesthandler.ContentAction;

import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.SAXException;

/**
 * Imports content from the request and then invokes
 * {@link ContentAction#perform(com.dorvavia.cm.ContentId, Content, String, String, HttpServletRequest, HttpServletResponse, ActionContext)}
 * on {@link #contentAction} with the imported content.
 */
public class ActionCreateAndImportContent implements Action {

    private final ResponseErrorHandler responseErrorHandler;

    private final ContentImporter contentImporter;

    private final ContentAction contentAction;

    public ActionCreateAndImportContent(
            ContentAction contentAction, ResponseErrorHandler responseErrorHandler,
            ContentImporter contentImporter) {
        this.contentAction = contentAction;
        this.responseErrorHandler = responseErrorHandler;
        this.contentImporter = contentImporter;
    }

    @Override
    public void perform(String path, String queryParameters,
            HttpServletRequest request, HttpServletResponse response,
            ActionContext actionContext) throws Exception {
        try {
            // The importer's result is cast, so it must be a Content; otherwise the
            // ClassCastException reaches the final branch and is wrapped in ActionFailedException.
            Content content = (Content) contentImporter.importContent(request);

            // Set before the downstream action runs, so that action and later ones read the
            // imported content from the context.
            actionContext.setContent(content);

            contentAction.perform(content.getContentId(), content, path,
                    queryParameters, request, response, actionContext);
        } catch (Exception e) {
            // The checks run top to bottom, so an exception matching several of these types takes
            // the first branch that matches.
            if (e instanceof InvalidXmlException) {
                ContentXMLWebService.LOG.log(Level.WARNING,
                        "Web service import failed: " + e.getMessage(), e);
                responseErrorHandler.handleError(response, 400,
                        "Could not import XML due to invalid XML.", e);
            } else if (e instanceof SAXException) {
                ContentXMLWebService.LOG.log(Level.WARNING,
                        "Web service import failed: " + e.getMessage(), e);
                responseErrorHandler.handleError(response, 400,
                        "Could not import XML due to invalid XML.", e);
            } else if (e instanceof BadRequestException) {
                // Rethrown unchanged rather than written to the response here, which leaves its
                // handling to the caller.
                throw e;
            } else if (e instanceof IllegalStateException) {
                ContentXMLWebService.LOG.log(Level.WARNING,
                        "Web service import failed, conflicting external id "
                                + e.getMessage(), e);
                responseErrorHandler.handleError(response, 409,
                        "Could not import XML due to conflicting external ID",
                        e);
            } else if (e instanceof CMException) {
                ContentXMLWebService.LOG.log(Level.WARNING,
                        "Web service import failed: " + e.getMessage(), e);
                responseErrorHandler.handleError(response, 500,
                        "Could not import XML due to internal server error", e);
            } else {
                throw new ActionFailedException(
                        "Couldn't perform action due to exception", e);
            }
        }
    }

}
