/*
 * Publishes an existing content into a content list at a given position, taking the content's
 * identity from an Atom entry in the request body. perform checks write permission and then calls
 * publishContentNoExceptionHandling. That method reads the entry's id tag and requires the tag's
 * domain to equal the domain resolved for this request. It then parses the content id from the
 * tag, reads that content and publishes it into the list. Next it writes no-cache,
 * Content-Location, ETag and Last-Modified headers, and finally runs a follow-up content action on
 * the published content. perform turns failures into BadRequestException, a 500 error response or
 * ActionFailedException.
 */
package com.dorvavia.cm.webservice.action;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.ContentOperationFailedException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.OperationNotAllowedException;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.servlet.impl.ContentResponseHeader;
import com.dorvavia.cm.webservice.AtomInvalidTagDomainException;
import com.dorvavia.cm.webservice.ContentIdParser;
import com.dorvavia.cm.webservice.ContentLocationResolver;
import com.dorvavia.cm.webservice.ContentXMLWebService;
import com.dorvavia.cm.webservice.HttpServletResponseHeaderFactory;
import com.dorvavia.cm.webservice.PermissionHandler;
import com.dorvavia.cm.webservice.ResponseErrorHandler;
import com.dorvavia.cm.webservice.atom.AtomEntryIdTag;
import com.dorvavia.cm.webservice.atom.AtomEntryIdTagExtractor;
import com.dorvavia.cm.webservice.atom.InvalidAtomEntryIdTagException;
import com.dorvavia.cm.webservice.atom.TagDomainResolver;
import com.dorvavia.cm.webservice.publish.ContentListPublisher;
import com.dorvavia.cm.webservice.requesthandler.ActionContext;
import com.dorvavia.cm.webservice.requesthandler.ContentAction;
import com.dorvavia.cm.webservice.requesthandler.ListWithPositionAction;
import com.dorvavia.common.logging.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.SAXException;

public class ListWithPositionActionPublishContent implements ListWithPositionAction
{
	private static final Logger LOG = LogUtil.getLog();

	public final ContentXMLWebService contentXMLWebService;
    private final ResponseErrorHandler responseErrorHandler;
    private final AtomEntryIdTagExtractor atomEntryIdTagExtractor;
    private final PolicyCMServer cmServer;
    private final ContentListPublisher contentListPublisher;
    private final ContentIdParser contentIdParser;
    private final HttpServletResponseHeaderFactory responseHeaderFactory;
	private final ContentLocationResolver relativeContentLocationResolver;
    private final PermissionHandler writePermissionHandler;
	private final TagDomainResolver tagDomainResolver;
	/**
	 * Runs last, after the headers are applied, and receives the published content rather than the
	 * list's owner.
	 */
	private final ContentAction postPublishActionOnPublishedContent;

    public ListWithPositionActionPublishContent(
    		AtomEntryIdTagExtractor atomEntryIdTagExtractor,
    		PolicyCMServer cmServer,
    		ContentIdParser contentIdParser,
    		ContentListPublisher contentListPublisher,
    		ContentXMLWebService contentXMLWebService,
    		ResponseErrorHandler responseErrorHandler,
            HttpServletResponseHeaderFactory responseHeaderFactory,
            ContentLocationResolver relativeContentLocationResolver,
            PermissionHandler writePermissionHandler,
            TagDomainResolver tagDomainResolver,
            ContentAction postPublishActionOnPublishedContent)
    {
        this.atomEntryIdTagExtractor = atomEntryIdTagExtractor;
        this.cmServer = cmServer;
        this.contentIdParser = contentIdParser;
        this.contentListPublisher = contentListPublisher;
        this.contentXMLWebService = contentXMLWebService;
        this.responseErrorHandler = responseErrorHandler;
        this.responseHeaderFactory = responseHeaderFactory;
		this.relativeContentLocationResolver = relativeContentLocationResolver;
        this.writePermissionHandler = writePermissionHandler;
		this.tagDomainResolver = tagDomainResolver;
		this.postPublishActionOnPublishedContent = postPublishActionOnPublishedContent;
    }

    public void perform(ContentId contentId, String contentListName, ContentList contentList, int position,
                        String path, String queryParameters, HttpServletRequest request, HttpServletResponse response, ActionContext actionContext)
            throws Exception
    {
        try
        {
            try
            {
                // When checkPermission returns false, nothing is read or published and perform
                // returns without throwing.
                if (writePermissionHandler.checkPermission(contentId, response)) {
                    publishContentNoExceptionHandling(contentId, contentListName, contentList, position, path, queryParameters, request, response, actionContext);
                }
            }
            catch (InvalidAtomEntryIdTagException e) {
                LOG.log(Level.WARNING, "Failed to publish content: " + e.getMessage(), e);
                throw new BadRequestException("Could not publish content due to invalid atom entry id tag", e);
            }
            catch (SAXException e) {
                LOG.log(Level.WARNING, "Failed to publish content: " + e.getMessage(), e);
                throw new BadRequestException("Could not publish content due to invalid atom entry XML", e);
            }
            catch (IllegalArgumentException e) {
                // Every IllegalArgumentException raised in the publish path becomes a bad request
                // carrying this negative-position message.
                LOG.log(Level.WARNING, "Failed to publish content: " + e.getMessage(), e);
                throw new BadRequestException("Could not publish content because negative position values are not allowed", e);
            }
            catch (ContentOperationFailedException e) {
                LOG.log(Level.WARNING, "Content to publish not found: " + e.getMessage(), e);
                throw new BadRequestException("Content to publish not found", e);
            }
            catch (OperationNotAllowedException e) {
                LOG.log(Level.WARNING, "Failed to publish content: " + e.getMessage(), e);
                // Logged and rethrown unchanged, so the caller decides how a disallowed operation
                // is reported.
                throw e;
            }
            catch (CMException e) {
                LOG.log(Level.WARNING, "Failed to publish content: " + e.getMessage(), e);
                // Other CMExceptions do not propagate: the error handler writes a 500 and perform
                // then returns normally.
                responseErrorHandler.handleError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Could not publish content due to internal server error", e);
            }
            catch (AtomInvalidTagDomainException e) {
                // Logged without the stack trace; the message becomes the bad-request text, so the
                // client sees both mismatched domains.
                LOG.log(Level.WARNING, e.getMessage());
                throw new BadRequestException(e.getMessage(), e);
            }
        }
        catch (IOException e)
        {
             // An IOException thrown inside the inner try, for example while reading the request
             // body, is wrapped as ActionFailedException.
             throw new ActionFailedException("Couldn't perform action due to exception", e);
        }
    }

    /**
     * Expects the request body to be an Atom entry whose id tag names the content to publish. The
     * position is passed to the publisher unchanged. Every failure propagates to the caller, which
     * is why perform wraps this method.
     */
    public void publishContentNoExceptionHandling(ContentId contentId, String contentListName, ContentList contentList, int position, String path, String queryParameters, HttpServletRequest request, HttpServletResponse response, ActionContext actionContext) throws IOException, InvalidAtomEntryIdTagException, SAXException, CMException, ContentOperationFailedException, OperationNotAllowedException, AtomInvalidTagDomainException, Exception {
    AtomEntryIdTag atomEntryIdTag = null;

    // The body stream is consumed here, so later code handling this request cannot read the entry
    // again.
    InputStream in = request.getInputStream();
    atomEntryIdTag = atomEntryIdTagExtractor.extractFromAtomEntryXML(in);

    String webServiceTagDomain = tagDomainResolver.resolve(request);
    // String.equals makes this an exact, case-sensitive match. On a mismatch the domain error
    // below is thrown, and perform reports it as a bad request.
    if(webServiceTagDomain.equals(atomEntryIdTag.getDomain())) {
        String contentIdString = atomEntryIdTag.getId();

        ContentId contentToPublishContentId = contentIdParser.extractContentId(contentIdString);

        // The content is read before publishing, so if the read fails, nothing is added to the
        // list. The ETag and Last-Modified headers set later come from this read.
        ContentRead publishedContent = cmServer.getContent(contentToPublishContentId);
        contentListPublisher.publishInList(contentToPublishContentId, contentList, position);

        ContentResponseHeader header = responseHeaderFactory.newResponseHeader(response);
        header.setAccessLevel("no-cache");
        
        //Will return relative link of origin request 
        String contentIdWithoutVersion = "";
        // The location is resolved for the published content, not for the list's owner.
        String relativeContentLocationString = relativeContentLocationResolver.getLocationForContent(contentToPublishContentId, contentIdWithoutVersion, request);
        header.setContentLocation(relativeContentLocationString);
        
        header.setETag(publishedContent);
        header.setLastModified(publishedContent);
        header.apply();
        
        // getContent returns ContentRead, so this cast throws ClassCastException if the server
        // returns an object that is not a Content.
        postPublishActionOnPublishedContent.perform(contentToPublishContentId, (Content) publishedContent, path, queryParameters, request, response, actionContext);
    }
    else {
        // The message names both the tag's domain and the web service domain, so a mismatch can be
        // diagnosed from the response.
        throw new AtomInvalidTagDomainException("Failed to publish content. Domain '" + atomEntryIdTag.getDomain() + "' in tag id does not match the web service domain '" + webServiceTagDomain + "'.");
    }
}
}
