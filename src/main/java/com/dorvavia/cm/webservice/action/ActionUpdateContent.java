/*
 * Replaces an existing content's data with XML from the request body, guarded by the request's
 * precondition headers. updateContent picks the version to check, locks its metadata and asks the
 * ContentRequestValidator whether the condition holds. Only then does it import the XML through
 * importXML, set ETag, Last-Modified, Content-Location and no-cache headers, reply 200 and run the
 * optional post action. The lock is released in a finally block however the import ends, and
 * failures are turned into error responses through the ResponseErrorHandler: 409 for
 * OperationNotAllowedException, 400 for bad XML or arguments, 500 for the rest.
 */
package com.dorvavia.cm.webservice.action;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.OperationNotAllowedException;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.servlet.impl.ContentRequestValidator;
import com.dorvavia.cm.servlet.impl.ContentResponseHeader;
import com.dorvavia.cm.webservice.ContentLocationResolver;
import com.dorvavia.cm.webservice.ContentXMLWebService;
import com.dorvavia.cm.webservice.HttpServletResponseHeaderFactory;
import com.dorvavia.cm.webservice.PermissionHandler;
import com.dorvavia.cm.webservice.ResponseErrorHandler;
import com.dorvavia.cm.webservice.contentxml.InvalidXmlException;
import com.dorvavia.cm.webservice.contentxml.XmlImporter;
import com.dorvavia.cm.webservice.contentxml.XmlTransformer;
import com.dorvavia.cm.webservice.contentxml.XmlValidator;
import com.dorvavia.cm.webservice.contentxml.XmlValidatorContentIdExists;
import com.dorvavia.cm.webservice.requesthandler.ActionContext;
import com.dorvavia.cm.webservice.requesthandler.ContentAction;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.model.UnknownAttributeException;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.SAXException;

public class ActionUpdateContent implements ContentAction {
    private static final Logger LOG = LogUtil.getLog();

    private final ResponseErrorHandler responseErrorHandler;
    private final PolicyCMServer cmServer;

    private final ContentRequestValidator contentRequestValidator;
    /**
     * Builds the Content-Location header value from the updated content's id.
     */
    private ContentLocationResolver relativeContentLocationResolver;
    private XmlValidator xmlValidatorCommon;
    private XmlTransformer xmlTransformerUpdate;
    private XmlImporter importer;
    private final HttpServletResponseHeaderFactory responseHeaderFactory;
    /**
     * Optional; when null, nothing runs after a successful update.
     */
    private ContentAction postCreateContentAction;

    public ActionUpdateContent(PermissionHandler writePermissionHandler,
            ResponseErrorHandler responseErrorHandler, PolicyCMServer cmServer,
            ContentRequestValidator contentRequestValidator,
            HttpServletResponseHeaderFactory responseHeaderFactory,
            ContentLocationResolver relativeContentLocationResolver,
            XmlValidator xmlValidatorCommon, XmlTransformer xmlTransformerUpdate,
            XmlImporter importer, ContentXMLWebService contentXMLWebService,
            ContentAction postCreateContentAction) {
        this.responseErrorHandler = responseErrorHandler;
        this.cmServer = cmServer;
        this.contentRequestValidator = contentRequestValidator;
        this.responseHeaderFactory = responseHeaderFactory;
        this.relativeContentLocationResolver = relativeContentLocationResolver;
        this.xmlValidatorCommon = xmlValidatorCommon;
        this.xmlTransformerUpdate = xmlTransformerUpdate;
        this.importer = importer;
        this.postCreateContentAction = postCreateContentAction;
    }

    @Override
    public void perform(ContentId contentId, Content content, String path,
            String queryParameters, HttpServletRequest request,
            HttpServletResponse response, ActionContext actionContext) throws
            Exception {
        // The content passed in is ignored; updateContent reloads the content from the server by
        // id.
        updateContent(request, response, contentId, path, queryParameters, actionContext);
    }

    /**
     * Every exception from lookup, locking, precondition check, import, headers or the post action
     * is caught and turned into an error response, so a caller sees an exception only when writing
     * that response or logging fails.
     */
    void updateContent(HttpServletRequest request,
            HttpServletResponse response, ContentId idToUpdate, String path,
            String queryParameters, ActionContext actionContext) throws IOException {
        Content contentToValidate = null;

        try {
            ContentId idToValidate = idToUpdate;

            // Non-symbolic ids are replaced by their latest committed version id before the check;
            // symbolic ids are used as given.
            if (!idToUpdate.isSymbolicId()) {
                idToValidate = idToUpdate.getLatestCommittedVersionId();
            }

            // When the chosen version does not exist, the latest version of the same id is loaded
            // instead.
            if (cmServer.contentExists(idToValidate)) {
                contentToValidate = (Content) cmServer.getContent(idToValidate);
            } else {
                contentToValidate = (Content) cmServer.getContent(idToValidate.getLatestVersionId());
            }

            // The lock is held across the precondition check and the import until the finally
            // below releases it.
            contentToValidate.lockMetaData();

            try {
                // The 412 message below names the If-Match header; when the check fails, the
                // request body is never read or imported.
                if (contentRequestValidator.isConditionSatisfied(request,
                        contentToValidate)) {
                    InputStream in = request.getInputStream();
                    // The returned content is the updated one, and it replaces whatever content
                    // the context held before.
                    Content content = importXML(request, response, idToUpdate,
                            in, path, queryParameters);
                    actionContext.setContent(content);
                    // All header values are set first and applied together before the 200 status
                    // is set.
                    ContentResponseHeader header = responseHeaderFactory.newResponseHeader(response);

                    header.setETag(content);
                    header.setLastModified(content);

                    String relativeContentLocation = relativeContentLocationResolver.
                            getLocationForContent(content.getContentId(), "", request);

                    header.setContentLocation(relativeContentLocation);

                    header.setAccessLevel("no-cache");

                    header.apply();

                    response.setStatus(HttpServletResponse.SC_OK);

                    /*
                     * Optional action run after a successful update.
                     */
                    if (postCreateContentAction != null ) {
                        // Runs with the original idToUpdate rather than the imported content's id,
                        // after status 200 is set; an exception it throws is still caught below
                        // and becomes an error response.
                        postCreateContentAction.perform(idToUpdate, content, path,
                                queryParameters, request, response, actionContext);
                    }
                } else {
                    responseErrorHandler.handleError(response,
                            HttpServletResponse.SC_PRECONDITION_FAILED,
                            "Precondition failed (If-Match header does not match current content version)",
                            null);
                }
            } finally {
                // Released on every path through the inner try, including failed imports and the
                // 412 branch; an exception from unlock itself falls to the handlers below.
                contentToValidate.unlock();
            }
        } catch (OperationNotAllowedException e) {
            LOG.log(Level.WARNING,
                    "Web service import failed: " + e.getMessage(), e);
            responseErrorHandler.handleError(response,
                    HttpServletResponse.SC_CONFLICT,
                    "Could not import XML due to content already being locked",
                    e);

        } catch (CMException e) {
            LOG.log(Level.WARNING,
                    "Web service import failed: " + e.getMessage(), e);
            responseErrorHandler.handleError(response,
                    HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "Could not import XML due to internal server error", e);
        } catch (InvalidXmlException e) {
            LOG.log(Level.WARNING,
                    "Web service import failed: " + e.getMessage(), e);
            responseErrorHandler.handleError(response,
                    HttpServletResponse.SC_BAD_REQUEST, e.getMessage(), e);

        } catch (SAXException e) {
            LOG.log(Level.WARNING,
                    "Web service import failed: " + e.getMessage(), e);
            responseErrorHandler.handleError(response,
                    HttpServletResponse.SC_BAD_REQUEST, e.getMessage(), e);
        } catch (UnknownAttributeException e) {
            LOG.log(Level.WARNING,
                    "Web service import failed: " + e.getMessage(), e);
            responseErrorHandler.handleError(response,
                    HttpServletResponse.SC_BAD_REQUEST, e.getMessage(), e);
        } catch (IllegalArgumentException e) {
            LOG.log(Level.WARNING,
                    "Web service import failed: " + e.getMessage(), e);
            responseErrorHandler.handleError(response,
                    HttpServletResponse.SC_BAD_REQUEST, e.getMessage(), e);
        } catch (BadRequestException e) {
            // Unlike the other branches, bad requests are answered without a log entry.
            responseErrorHandler.handleError(response,
                    HttpServletResponse.SC_BAD_REQUEST, e.getMessage(), e);
        } catch (Exception e) {
            // Anything not matched above, such as a ClassCastException from the casts, becomes a
            // 500 carrying the raw exception message.
            LOG.log(Level.WARNING,
                    "Web service import failed: " + e.getMessage(), e);
            responseErrorHandler.handleError(response,
                    HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    e.getMessage(), e);
        }
    }

    /**
     * Wraps the common validator in XmlValidatorContentIdExists bound to the target id, so a new
     * validator is built for each call, then imports with the update transformer; the request,
     * response, path and query are not used here.
     */
    private Content importXML(HttpServletRequest request,
            HttpServletResponse response, ContentId idToUpdate,
            InputStream in, String path, String queryParameters)
            throws Exception {
        XmlValidator updateValidator = new XmlValidatorContentIdExists(
                idToUpdate, cmServer, xmlValidatorCommon);

        Content content = importer.importXML(in, updateValidator,
                xmlTransformerUpdate);

        return content;
    }
}
