/*
 * Helps a JAX-RS data API turn requests into content server calls and back into HTTP responses,
 * mapping every failure to an ErrorResponseException with a Dorvavia code and HTTP status. A read
 * can chain parseId, then etagMatched and notModified or forwardTo for symbolic ids, then
 * checkReadPermission, mapRead, get and responseWithData; a write chains getModel, mapCreate and
 * create or mapUpdate and update, then respondCreated. One ContextParams, built in the
 * constructor, supplies the content server, model contexts and response type to all of them. That
 * response type decides JSON or XML both for parsing request bodies and for rendering replies.
 */
package com.dorvavia.data.service;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.dorvavia.application.ApplicationNotRunningException;
import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentIdFactory;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.adapter.AspectUtil;
import com.dorvavia.cm.adapter.ws.WebServiceContent;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentOperationFailedException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.OperationNotAllowedException;
import com.dorvavia.cm.util.PermissionFactory;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.data.CustomModelController;
import com.dorvavia.data.CustomModelControllerMapping;
import com.dorvavia.data.CustomModelWriteController;
import com.dorvavia.data.exception.CustomModelException;
import com.dorvavia.model.Model;
import com.dorvavia.model.ModelDomainBase;
import com.dorvavia.model.ModelStorePojoTransform;
import com.dorvavia.model.ModelType;
import com.dorvavia.model.ModelXMLUtil;
import com.dorvavia.model.json.ModelJSONContext;
import com.dorvavia.model.json.ModelJSONUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.Caller;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Built from one request's headers and URI info, so an instance serves that request only. It
 * parses ids, checks permissions and builds responses. Every failure surfaces as an
 * ErrorResponseException holding a Dorvavia code, which is the HTTP status times 100, and the HTTP
 * status.
 */
@PublicApi
public final class DataApiUtil
{
    private final static Logger LOG = LogUtil.getLog();
    /**
     * Holds the per-request servlet, header and URI state; every method reads the response type,
     * content server and model contexts through it.
     */
    private final ContextParams _contextParams;
    /**
     * Holds the verifier behind assertNullIfMatchHeader, verifyAndLockIfNeeded and releaseLock, so
     * all three use one instance for this request.
     */
    private final IfMatchVerifier _ifMatchVerifier;
    /**
     * Not final, but assigned only in the constructor; anonymousReadAccess is its only reader.
     */
    private ServletConfig _servletConfig;

    public DataApiUtil(ServletContext servletContext,
            ServletConfig servletConfig,
            HttpHeaders httpHeaders,
            UriInfo uriInfo)
    {
        _servletConfig = servletConfig;
        _contextParams = new ContextParams(servletContext, servletConfig, httpHeaders, uriInfo);
        _ifMatchVerifier = new IfMatchVerifier();
    }

    public boolean anonymousReadAccess()
    {
        // Boolean.valueOf yields true only for the text "true" in any case, so a missing init
        // parameter (null) or any other value means no anonymous reads.
        return Boolean.valueOf(_servletConfig.getInitParameter("p.DataApi.anonymousReadAccess"));
    }

    public ContentId parseId(String id)
                    throws ErrorResponseException
    {
        // ContentIdFactory signals a malformed id with IllegalArgumentException, which becomes a
        // 400 carrying the factory's message; the log is at FINE because the client caused it.
        try {
            return ContentIdFactory.createContentId(id);
        } catch (IllegalArgumentException e) {
            LOG.log(Level.FINE, e.getMessage(), e);
            throw new ErrorResponseException(_contextParams.responseType(), e.getMessage(), 40000, 400);
        }
    }

    public String parseAdapterId(String major, String id)
                    throws ErrorResponseException
    {
        try {
            // Resolves the major name to its number on the content server, then aliases the
            // external id within that major; either failure is a server-side 500, not a client
            // 400.
            String translated = AspectUtil.aliasExternalId(
                            _contextParams.getCmClient().getPolicyCMServer().getMajorByName(major), id);
            return translated;
        } catch (CMException e) {
            LOG.log(Level.WARNING, "Could not get content '" + id + "'", e);
            throw new ErrorResponseException(_contextParams.responseType(), e.getMessage(), 50000, 500);
        } catch (ApplicationNotRunningException e) {
            LOG.log(Level.WARNING, "Could not get content '" + id + "'", e);
            throw new ErrorResponseException(_contextParams.responseType(), e.getMessage(), 50000, 500);
        }
    }

    public boolean etagMatched(ContentId cid)
                    throws ErrorResponseException
    {
        // getRequestHeader returns null when the header is absent, so both the null and the empty
        // list skip the server lookup and give false.
        List<String> etag = _contextParams.httpHeaders.getRequestHeader("If-None-Match");
        if (etag != null && !etag.isEmpty()) {
            VersionedContentId vci;
            try {
                // Translating the id is needed because the header is compared with a concrete
                // versioned id, so a symbolic id matches when its current version equals the
                // client's copy.
                vci = _contextParams.getPolicyCMServer().translateSymbolicContentId(cid);
            } catch (ContentOperationFailedException e) {
                LOG.log(Level.FINE, "Content not found for symbolic id " + cid, e);
                // errorNotFound only builds the exception, so it must be thrown here; the client
                // gets 404 "No such content".
                throw errorNotFound(cid);
            } catch (CMException e) {
                LOG.log(Level.FINE, "Could not translate symbolic id " + cid, e);
                throw new ErrorResponseException(_contextParams.responseType(), "Could not resolve symbolic id " + cid, 40000, 400);
            }
            // Only the first header value is compared, by exact string equality, so a quoted, weak
            // or comma-joined value does not match and the content is sent again.
            if (vci.getContentIdString().equals(etag.get(0))) {
                return true;
            }
        }
        return false;
    }

    public Response notModified(ContentId cid)
                    throws ErrorResponseException
    {
        Response.ResponseBuilder r = Response.status(Response.Status.NOT_MODIFIED);
        // A symbolic id gets no ETag, because etagMatched compares tags with translated versioned
        // ids and a symbolic id string would never match.
        if (!cid.isSymbolicId()) {
            r.header("ETag", cid.getContentIdString());
        }
        return r.build();
    }

    public Response forwardTo(ContentId cid)
                    throws ErrorResponseException
    {
        VersionedContentId vci;
        try {
            // Uses the same translation and error mapping as etagMatched, except that a missing
            // content builds its 404 message inline.
            vci = _contextParams.getPolicyCMServer().translateSymbolicContentId(cid);
        } catch (ContentOperationFailedException e) {
            LOG.log(Level.FINE, "Content not found for symbolic id " + cid, e);
            throw new ErrorResponseException(_contextParams.responseType(), "Content not found for symbolic id " + cid, 40400, 404);
        } catch (CMException e) {
            LOG.log(Level.FINE, "Could not translate symbolic id " + cid, e);
            throw new ErrorResponseException(_contextParams.responseType(), "Could not resolve symbolic id " + cid, 40000, 400);
        }
        // The redirect target keeps the request's query parameters, sorted by uriFor, so the
        // versioned URL carries the same options as the request.
        String targetUri = uriFor(vci);
        RedirectResponse responseEntity = new RedirectResponse(30300, "Symbolic version resolved",
                        targetUri);
        // Answers 303 with Location and also a body with code 30300. noCache keeps clients from
        // reusing the redirect, whose target depends on the version current at request time.
        Response.ResponseBuilder r = Response.status(Response.Status.SEE_OTHER).header("Location", targetUri)
                        .cacheControl(noCache()).type(getResponseType()).entity(responseEntity);
        return r.build();
    }

    /**
     * Each error helper returns the exception rather than throwing it, so callers write "throw
     * errorX(...)", as in etagMatched and get.
     */
    public ErrorResponseException errorInternal(String message)
                    throws ErrorResponseException
    {
        return error(message, 50000, 500);
    }

    public ErrorResponseException errorBadRequest(String message)
                    throws ErrorResponseException
    {
        return error(message, 40000, 400);
    }

    public ErrorResponseException errorNotFound(String message)
                    throws ErrorResponseException
    {
        return error(message, 40400, 404);
    }

    public ErrorResponseException errorNotFound(ContentId id)
                    throws ErrorResponseException
    {
        return error(String.format("No such content: %s", id.getContentIdString()), 40400, 404);
    }

    public ErrorResponseException errorForbidden(String message)
                    throws ErrorResponseException
    {
        return error(message, 40300, 403);
    }

    /**
     * By the convention in this class, dorvaviaStatus is httpStatus times 100, for example 403 and
     * 40300.
     */
    public ErrorResponseException error(String message, int dorvaviaStatus, int httpStatus)
                    throws ErrorResponseException
    {
        return new ErrorResponseException(_contextParams.responseType(), message, dorvaviaStatus, httpStatus);
    }

    public Caller getLoggedInCaller()
                    throws ErrorResponseException
    {
        // Defaults to no anonymous access, so an unauthenticated request fails inside
        // AuthenticationUtil.
        return getLoggedInCaller(false);
    }

    public Caller getLoggedInCaller(boolean anonymousAccess)
                    throws ErrorResponseException
    {
        // Authentication reads the request headers and reports failure in the request's response
        // type.
        return AuthenticationUtil.getLoggedInCaller(_contextParams.getCmClient().getUserServer(),
                        _contextParams.httpHeaders, _contextParams.responseType(), anonymousAccess);
    }

    public void checkReadPermission(ContentId contentId)
                    throws ErrorResponseException
    {
        boolean permission;
        try {
            permission = _contextParams.getPolicyCMServer().checkPermission(contentId,
                            PermissionFactory.create("READ", contentId), false);
            if (!permission) {
                // A caller may always read the user data content that belongs to them
                if (contentId.getMajor() == _contextParams.getPolicyCMServer().getMajorByName("UserData")) {
                    // Allows an anonymous caller for this lookup; if the resulting user id finds
                    // no matching UserData content, the request still ends in 403.
                    String userId = getLoggedInCaller(true).getUserId().getPrincipalIdString();
                    ContentId userDataByExternalId = _contextParams.getPolicyCMServer().findContentIdByExternalId(new ExternalContentId(userId));
                    // Compares the content found by the user's external id with
                    // contentId.getContentId(), not with contentId itself.
                    if (userDataByExternalId.equals(contentId.getContentId())) {
                        return;
                    }
                }
                throw new ErrorResponseException(_contextParams.responseType(), "Permission denied.",
                                40300, 403);
            }
        } catch (CMException e) {
            // Any CMException, including one from the UserData lookup above, is reported as 403
            // rather than 500, so server faults look like denials to the client.
            throw new ErrorResponseException(_contextParams.responseType(), "Permission denied.",
                            40300, 403);
        }
    }

    public void checkWritePermission(ContentId contentId)
                    throws ErrorResponseException
    {
        boolean permission;
        try {
            // Unlike checkReadPermission there is no owner exception here: without WRITE
            // permission the request always gets 403.
            permission = _contextParams.getPolicyCMServer().checkPermission(contentId,
                            PermissionFactory.create("WRITE", contentId), false);
            if (!permission) {
                throw new ErrorResponseException(_contextParams.responseType(), "Permission denied.",
                                40300, 403);
            }
        } catch (CMException e) {
            throw new ErrorResponseException(_contextParams.responseType(), "Permission denied.",
                            40300, 403);
        }
    }

    public void setCaller(Caller caller)
                    throws ErrorResponseException
    {
        try {
            // Any exception from the server, not only CMException, becomes a 500 with that
            // exception's message.
            _contextParams.getPolicyCMServer().setCurrentCaller(caller);
        } catch (Exception e) {
            throw new ErrorResponseException(_contextParams.responseType(), e.getMessage(), 50000, 500);
        }
    }

    public void releaseCaller(Caller caller)
                    throws ErrorResponseException
    {
        // Clears the current caller by passing null to setCaller; the caller argument is not read.
        setCaller(null);
    }

    public CustomModelController mapRead(VersionedContentId id)
                    throws ErrorResponseException
    {
        CustomModelControllerMapping policy;
        try {
            // The data API configuration content's policy is cast to the controller mapping; the
            // same lookup starts mapCreate and mapUpdate.
            policy = (CustomModelControllerMapping) _contextParams.getPolicyCMServer().getPolicy(
                            _contextParams.getDataApiConfigContentId());
        } catch (CMException e) {
            LOG.log(Level.WARNING, "Could not get configuration content '"
                            + _contextParams.getDataApiConfigContentId().getExternalId() + "'", e);
            throw new ErrorResponseException(_contextParams.responseType(), e.getMessage(), 50000, 500);
        }
        // A second try block keeps the log messages apart: failing to load the configuration and
        // failing to pick a controller are logged differently, though both give 500.
        try {
            return policy.controllerForRead(id, _contextParams.getCustomContext());
        } catch (CMException e) {
            LOG.log(Level.WARNING, "Could not get custom model controller for content '"
                            + id.getContentIdString() + "'", e);
            throw new ErrorResponseException(_contextParams.responseType(), e.getMessage(), 50000, 500);
        }
    }

    public Model get(CustomModelController ctrl, VersionedContentId id)
                    throws ErrorResponseException
    {
        Object m;
        try {
            // The catch blocks run in order: not allowed gives 403, a failed content operation
            // gives 404, other CMException gives 500, CustomModelException keeps its own status
            // and anything else gives 500.
            m = ctrl.getCustomModel(_contextParams.getCustomContext(), id);
        } catch (OperationNotAllowedException e) {
            LOG.log(Level.FINE, "Could not get custom model controller for content '" + id
                            + "' with controller " + ctrl, e);
            throw new ErrorResponseException(_contextParams.responseType(), e.getMessage(), 40300, 403);
        } catch (ContentOperationFailedException e) {
            throw errorNotFound(id);
        } catch (CMException e) {
            LOG.log(Level.WARNING, "Could not get custom model controller for content '" + id + "'", e);
            throw new ErrorResponseException(_contextParams.responseType(), e.getMessage(), 50000, 500);
        } catch (CustomModelException e) {
            LOG.log(Level.FINE, "Could not get custom model controller for content '" + id
                            + "' with controller " + ctrl, e);
            // A CustomModelException carries an HTTP status, and the Dorvavia code is that status
            // times 100. For example, 404 becomes 40400, matching the fixed codes used elsewhere
            // in this class.
            throw new ErrorResponseException(_contextParams.responseType(), e.getMessage(), e.getStatus() * 100,
                            e.getStatus());
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Could not get custom model controller for content '" + id + "'", e);
            throw new ErrorResponseException(_contextParams.responseType(), e.getMessage(), 50000, 500);
        }
        // A controller may return a Model or a plain object; a plain object is converted through
        // the store POJO transform of the request's model domain.
        if (m instanceof Model) {
            return (Model) m;
        } else {
            Model toStore = (Model) new ModelStorePojoTransform(_contextParams.getModelDomain()).fromStore(null,
                            m);
            return toStore;
        }
    }

    public Response responseWithData(VersionedContentId id, Model model)
                    throws ErrorResponseException
    {
        // The ETag is the versioned id, which etagMatched later compares with If-None-Match, and
        // the response gets the long cache lifetime from infiniteCache.
        Response.ResponseBuilder r = Response.ok().header("ETag", id.getContentIdString())
                        .cacheControl(infiniteCache());
        try {
            // JSON when the response type is JSON-compatible, otherwise XML; both branches wrap
            // the model in the same id, version and meta envelope.
            if (MediaTypes.JSON.isCompatible(_contextParams.responseType())) {
                JsonElement contentData = ModelJSONUtil.toJSON(null, model,
                                _contextParams.getModelJSONContext());
                // The content is read again from the server here to fill the envelope's id,
                // version and timestamps.
                JsonElement response = populateResponse(_contextParams.getPolicyCMServer().getContent(id),
                                contentData);
                return r.entity(_contextParams.getModelJSONContext().gson.toJson(response)).type(MediaTypes.JSON)
                                .build();

            } else {
                // An empty DOM document is created so the model's XML and the envelope's
                // contentData element belong to the same document.
                Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
                Element contentData = ModelDomainBase.toXML(null, model, doc, "model");
                WebServiceContent response = populateResponse(_contextParams.getPolicyCMServer().getContent(id),
                                contentData, doc);
                return r.entity(response).type(MediaTypes.XML).build();
            }
        } catch (CMException e) {
            LOG.log(Level.WARNING, "Could not get content '" + id + "'", e);
            throw new ErrorResponseException(_contextParams.responseType(), e.getMessage(), 50000, 500);
        } catch (ParserConfigurationException e) {
            LOG.log(Level.WARNING, "Could not configure xml stack", e);
            throw new ErrorResponseException(_contextParams.responseType(), e.getMessage(), 50000, 500);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Could not format response", e);
            throw new ErrorResponseException(_contextParams.responseType(), e.getMessage(), 50000, 500);
        }
    }

    private String uriFor(VersionedContentId vci)
    {
        // Builds the content path plus "contentid/" plus the versioned id string, for both the
        // redirect in forwardTo and the Location header in respondCreated.
        String uri = _contextParams.getContentPath() + "contentid/" + vci.getContentIdString();
        // Passing false returns the query values still encoded, so they are appended back without
        // being encoded again.
        MultivaluedMap<String, String> params = _contextParams.uriInfo.getQueryParameters(false);
        List<String> keys = new ArrayList<String>(params.keySet());
        // Sorting the keys gives a stable URL whatever the client's order; for example a request
        // with b=2&a=1 yields "?a=1&b=2".
        Collections.sort(keys);
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            if (sb.length() > 0) {
                sb.append("&");
            } else {
                sb.append("?");
            }
            // Only the first value of each key is kept, so a=1&a=2 becomes "?a=1".
            sb.append(key + "=" + params.getFirst(key));
        }
        if (sb.length() > 0) {
            uri += sb.toString();
        }
        return uri;
    }

    private JsonElement populateResponse(ContentRead content, JsonElement contentData)
    {
        JsonObject response = new JsonObject();
        // The id is the unversioned id string, while the version goes in its own field; the
        // versions and timestamps are written as JSON strings, not numbers.
        response.addProperty("id", content.getContentId().getContentId().getContentIdString());
        response.addProperty("version", String.valueOf(content.getContentId().getVersion()));

        JsonObject meta = new JsonObject();
        meta.addProperty("latestVersion", String.valueOf(content.getLatestCommittedVersion()));
        meta.addProperty("modificationTime", String.valueOf(content.getVersionInfo().getCommitted()));
        meta.addProperty("originalCreationTime", String.valueOf(content.getContentCreationTime()));
        response.add("meta", meta);

        // The contentData property holds whatever ModelJSONUtil produced, including the result for
        // a null model in respondCreated.
        response.add("contentData", contentData);
        return response;
    }

    private WebServiceContent populateResponse(ContentRead content, Element contentData, Document doc)
    {
        WebServiceContent webServiceContent = new WebServiceContent();
        webServiceContent.id = content.getContentId().getContentId().getContentIdString();
        webServiceContent.version = content.getContentId().getVersion();

        // The XML envelope carries the same values as the JSON one but keeps them as their native
        // types for WebServiceContent to serialize.
        webServiceContent.meta.latestVersion = content.getLatestCommittedVersion();
        webServiceContent.meta.modificationTime = content.getVersionInfo().getCommitted();
        webServiceContent.meta.originalCreationTime = content.getContentCreationTime();

        // The contentData element is always present; with null data, as from respondCreated, it
        // stays empty.
        webServiceContent.contentData = doc.createElement("contentData");
        if (contentData != null) {
            webServiceContent.contentData.appendChild(contentData);
        }

        return webServiceContent;
    }

    public Model getModel(InputStream data)
                    throws ErrorResponseException
    {
        try {
            ModelJSONContext jsonContext = _contextParams.getModelJSONContext();
            // The request body format follows the response type, not the request's Content-Type,
            // so a client must ask for JSON back to send JSON.
            if (MediaTypes.JSON.isCompatible(_contextParams.responseType())) {
                // The outer "DataApiType.json" type describes the envelope; findJSONData then
                // takes the actual model from its contentData attribute.
                ModelType serviceType = jsonContext.domain.getModelType("DataApiType.json");
                JsonElement jsonElement;
                try {
                    // The body is decoded as UTF-8 whatever charset the request declares.
                    jsonElement = jsonContext.gson.fromJson(new InputStreamReader(data, "UTF-8"),
                                    JsonElement.class);
                } catch (JsonSyntaxException e) {
                    // Rethrowing syntax errors as IllegalArgumentException lets the outer catch
                    // turn them into a 400 like every other read failure.
                    throw new IllegalArgumentException(e);
                }
                Model model = findJSONData(jsonContext, jsonElement, serviceType);
                return model;
            } else {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Request data is untrusted: never resolve external entities or DTDs
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                factory.setExpandEntityReferences(false);
                // Parsing uses the factory configured above, unlike the response-side documents,
                // which are only created, never parsed.
                Document doc = factory.newDocumentBuilder().parse(data);
                // The envelope's contentData child must hold an element; its first element child
                // is the model root handed to the XML dispatcher.
                Node nodeIn = findXMLData(doc);
                Model model = (Model) ModelXMLUtil.fromXMLDispatcher(nodeIn, null,
                                _contextParams.getModelDomain(),
                                _contextParams.getModelDomain().getModelStoreFactory());
                return model;
            }
        } catch (Exception e) {
            // Every failure while reading the body, including server or configuration errors, is
            // reported as 400 with the underlying message.
            LOG.log(Level.WARNING, "Could not read request data", e);
            throw new ErrorResponseException(_contextParams.responseType(), e.getMessage(), 40000, 400);
        }
    }

    public CustomModelWriteController mapCreate(Model data)
                    throws ErrorResponseException
    {
        try {
            CustomModelControllerMapping policy = (CustomModelControllerMapping) _contextParams.getPolicyCMServer().getPolicy(
                            _contextParams.getDataApiConfigContentId());
            // The create controller is chosen by the incoming model's type name only, because no
            // content id exists yet.
            return policy.controllerForCreate(data.getModelType().getName(),
                            _contextParams.getCustomContext());
        } catch (CMException e) {
            LOG.log(Level.WARNING, "Could not get configuration content '"
                            + _contextParams.getDataApiConfigContentId().getExternalId() + "'", e);
            throw new ErrorResponseException(_contextParams.responseType(), e.getMessage(), 50000, 500);
        }
    }

    public VersionedContentId create(CustomModelWriteController ctrl, Model data)
                    throws ErrorResponseException
    {
        try {
            // Uses the same status mapping as get, except that a failed content operation has no
            // separate 404 and falls under CMException as 500.
            return ctrl.createFromCustomModel(_contextParams.getCustomContext(), data);
        } catch (OperationNotAllowedException e) {
            LOG.log(Level.FINE, "Create content with controller '" + ctrl + "'", e);
            throw new ErrorResponseException(_contextParams.responseType(), e.getMessage(), 40300, 403);
        } catch (CMException e) {
            LOG.log(Level.WARNING, "Create content with controller '" + ctrl + "'", e);
            throw new ErrorResponseException(_contextParams.responseType(), e.getMessage(), 50000, 500);
        } catch (CustomModelException e) {
            LOG.log(Level.FINE, "Create content with controller '" + ctrl + "'", e);
            throw new ErrorResponseException(_contextParams.responseType(), e.getMessage(), e.getStatus() * 100,
                            e.getStatus());
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Create content with controller '" + ctrl + "'", e);
            throw new ErrorResponseException(_contextParams.responseType(), e.getMessage(), 50000, 500);
        }
    }

    public CustomModelWriteController mapUpdate(ContentId contentId, Model data)
                    throws ErrorResponseException
    {
        try {
            CustomModelControllerMapping policy = (CustomModelControllerMapping) _contextParams.getPolicyCMServer().getPolicy(
                            _contextParams.getDataApiConfigContentId());
            // The update controller is chosen by both the target content id and the incoming
            // model's type name.
            return policy.controllerForUpdate(contentId, data.getModelType().getName(),
                            _contextParams.getCustomContext());
        } catch (CMException e) {
            LOG.log(Level.WARNING, "Could not get configuration content '"
                            + _contextParams.getDataApiConfigContentId().getExternalId() + "'", e);
            throw new ErrorResponseException(_contextParams.responseType(), e.getMessage(), 50000, 500);
        }
    }

    public VersionedContentId update(CustomModelWriteController ctrl, ContentId contentId, Model data)
                    throws ErrorResponseException
    {
        try {
            // The returned versioned id is the new version and can go straight to respondCreated.
            return ctrl.updateFromCustomModel(_contextParams.getCustomContext(), data, contentId);
        } catch (OperationNotAllowedException e) {
            LOG.log(Level.FINE, "Update content " + contentId + " with controller '" + ctrl + "'", e);
            throw new ErrorResponseException(_contextParams.responseType(), e.getMessage(), 40300, 403);
        } catch (CMException e) {
            LOG.log(Level.WARNING, "Update content " + contentId + " with controller '" + ctrl + "'", e);
            throw new ErrorResponseException(_contextParams.responseType(), e.getMessage(), 50000, 500);
        } catch (CustomModelException e) {
            LOG.log(Level.FINE, "Update content " + contentId + " with controller '" + ctrl + "'", e);
            throw new ErrorResponseException(_contextParams.responseType(), e.getMessage(), e.getStatus() * 100,
                            e.getStatus());
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Update content " + contentId + " with controller '" + ctrl + "'", e);
            throw new ErrorResponseException(_contextParams.responseType(), e.getMessage(), 50000, 500);
        }
    }

    public Response respondCreated(VersionedContentId id)
                    throws ErrorResponseException
    {
        // Answers 201 with Location built by uriFor, so it carries the request's sorted query
        // parameters, and with the new version as ETag; noCache keeps the reply from being cached.
        Response.ResponseBuilder r = Response.status(201).header("Location", uriFor(id))
                        .header("ETag", id.getContentIdString()).cacheControl(noCache());

        try {
            if (MediaTypes.JSON.isCompatible(_contextParams.responseType())) {
                ModelJSONContext json = _contextParams.getModelJSONContext();
                // No model is returned on create, so contentData is the JSON produced for a null
                // model and only id, version and meta carry data.
                JsonElement contentData = ModelJSONUtil.toJSON(null, null, json);
                JsonElement response = populateResponse(_contextParams.getPolicyCMServer().getContent(id),
                                contentData);
                return r.entity(json.gson.toJson(response)).type(MediaTypes.JSON).build();
            } else {
                Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
                // Passing null contentData leaves the XML envelope's contentData element empty.
                WebServiceContent response = populateResponse(_contextParams.getPolicyCMServer().getContent(id),
                                null, doc);
                return r.entity(response).type(MediaTypes.XML).build();
            }
        } catch (CMException e) {
            LOG.log(Level.WARNING, "Could not get content '" + id.getContentIdString() + "'", e);
            throw new ErrorResponseException(_contextParams.responseType(), e.getMessage(), 50000, 500);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Could construct response for '" + id.getContentIdString() + "'", e);
            throw new ErrorResponseException(_contextParams.responseType(), e.getMessage(), 50000, 500);
        }
    }

    private CacheControl noCache()
    {
        CacheControl cc = new CacheControl();
        // max-age 0 together with no-cache makes caches revalidate every time.
        cc.setMaxAge(0);
        cc.setNoCache(true);
        return cc;
    }

    private CacheControl infiniteCache()
    {
        CacheControl cc = new CacheControl();
        // Integer.MAX_VALUE seconds is 2147483647, about 68 years, so clients keep this versioned
        // response with no expiry in practice.
        cc.setMaxAge(Integer.MAX_VALUE);
        return cc;
    }

    private Element findXMLData(Document doc)
    {
        // The search starts among the children of the document's first child node, so contentData
        // must be a direct child of that node.
        Node rootNode = doc.getFirstChild();
        Element contentData = findXMLData(rootNode, "contentData");
        if (contentData == null) {
            throw new IllegalArgumentException("Missing data");
        }
        NodeList childNodes = contentData.getChildNodes();
        // Text and comment nodes inside contentData are skipped; only the first element child is
        // used, and any later siblings are ignored.
        for (int i = 0; i < childNodes.getLength(); i++) {
            if (childNodes.item(i) instanceof Element) {
                return (Element) childNodes.item(i);
            }
        }
        // A contentData element with no element inside counts as bad data, which getModel reports
        // as 400.
        throw new IllegalArgumentException("Missing data element in 'contentData' element");
    }

    private Element findXMLData(Node node, String nodeName)
    {
        // Only direct children are searched, not descendants, and the first element whose node
        // name matches exactly, prefix included, wins; null means no match.
        NodeList childNodes = node.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node child = childNodes.item(i);
            if (child instanceof Element && nodeName.equals(((Element) child).getNodeName())) {
                return (Element) child;
            }
        }
        return null;
    }

    private Model findJSONData(ModelJSONContext jsonContext, JsonElement jsonElement,
                    ModelType serviceType)
    {
        // A null result from fromJSON, for example a JSON null body, is reported as missing data,
        // which getModel turns into a 400.
        Model model = (Model) jsonContext.fromJSON(jsonElement, serviceType);
        if (model == null) {
            throw new IllegalArgumentException("Missing data");
        }
        // The envelope must hold a contentData attribute that is itself a model; a missing one is
        // also reported as missing data.
        model = (Model) model.getAttribute("contentData");
        if (model == null) {
            throw new IllegalArgumentException("Missing data");
        }
        return model;
    }

    public MediaType getResponseType()
                    throws ErrorResponseException
    {
        // Handlers can pass this to their own responses so they use the same JSON or XML choice as
        // the error responses.
        return _contextParams.responseType();
    }

    public void assertNullIfMatchHeader()
                    throws ErrorResponseException
    {
        // Delegates the header check to the shared verifier with this request's context; a failure
        // surfaces as ErrorResponseException.
        _ifMatchVerifier.assertNullIfMatchHeader(_contextParams);
    }

    public IfMatchLock verifyAndLockIfNeeded(ContentId contentId)
                    throws ErrorResponseException
    {
        // Pairs with releaseLock, which hands the returned lock back to the same verifier
        // instance.
        return _ifMatchVerifier.verifyAndLockIfNeeded(_contextParams, contentId);
    }

    public void releaseLock(IfMatchLock lock)
    {
        _ifMatchVerifier.release(lock);
    }
}
