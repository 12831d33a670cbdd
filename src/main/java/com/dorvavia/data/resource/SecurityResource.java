/*
 * Serves the security/token REST endpoint: GET reports a token for the caller already resolved for
 * the request, POST logs a user in from posted credentials, and DELETE logs the request's caller
 * out. POST parses the body into Credentials as JSON or XML by the request's content type, looks
 * the user up by login name and passes the password to login. GET and POST both hand the resulting
 * Caller to createAcquireTokenResponse, which formats the token in the negotiated response type.
 * Failures are logged and rethrown as ErrorResponseException carrying an application code and an
 * HTTP status.
 */
package com.dorvavia.data.resource;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.data.service.ContextParams;
import com.dorvavia.data.service.DataApiUtil;
import com.dorvavia.data.service.ErrorResponseException;
import com.dorvavia.data.service.MediaTypes;
import com.dorvavia.model.Model;
import com.dorvavia.model.ModelDomain;
import com.dorvavia.model.ModelDomainBase;
import com.dorvavia.model.ModelXMLUtil;
import com.dorvavia.model.PojoAsModel;
import com.dorvavia.user.server.AuthenticationFailureException;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.PermissionDeniedException;
import com.dorvavia.user.server.User;
import com.dorvavia.user.server.UserServer;

import java.io.IOException;
import java.io.StringReader;
import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.CreateException;
import javax.ejb.FinderException;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@Path("security")
public class SecurityResource {
    static private final Logger LOG = LogUtil.getLog();

    /**
     * Starts no login of its own: it turns whatever Caller DataApiUtil resolves for this request,
     * asked with false, into a token response.
     */
    @GET
    @Path("token")
    @Produces({ "application/xml; charset=utf-8",
            "application/json; charset=utf-8" })
    public Response getToken(@Context ServletContext servletContext,
                             @Context ServletConfig servletConfig,
                             @Context HttpHeaders httpHeaders, @Context UriInfo uriInfo)
            throws ErrorResponseException {
        DataApiUtil service = new DataApiUtil(servletContext, servletConfig, httpHeaders, uriInfo);
        Caller caller = service.getLoggedInCaller(false);
        ContextParams context = new ContextParams(servletContext, servletConfig, httpHeaders, uriInfo);
        return createAcquireTokenResponse(context.responseType(), caller);
    }
    
    @POST
    @Path("token")
    @Produces({ "application/xml; charset=utf-8",
            "application/json; charset=utf-8" })
    @Consumes({ "application/xml; charset=utf-8",
            "application/json; charset=utf-8" })
    public Response acquireToken(String body,
                                   @Context ServletContext servletContext,
                                   @Context ServletConfig servletConfig,
                                   @Context HttpHeaders httpHeaders,
                                   @Context UriInfo uriInfo)
            throws ErrorResponseException {
        // The response type is negotiated once here and cached by ContextParams, so every error
        // branch below carries the same format a success would.
        ContextParams context = new ContextParams(servletContext, servletConfig, httpHeaders, uriInfo);

        UserServer userServer = context.getCmClient().getUserServer();
        try {
            // The parser is picked by the request's Content-Type, not by the Accept header; a JSON
            // body of null yields a null result, which the next check turns into a 400.
            Credentials c = Credentials.create(body, httpHeaders.getMediaType(), context.getModelDomain());
            // The nested class's private field is read directly, which the outer class may do; a
            // missing password is not checked here and reaches login as null.
            if (c == null || c.username == null) {
                throw new ErrorResponseException(context.responseType(), "No username present", 40000, 400);
            }
            User user = userServer.getUserByLoginName(c.getUsername());
            // The Caller returned by login supplies the user id and session key that make up the
            // token.
            Caller caller = user.login(c.getPassword(), null);
            return createAcquireTokenResponse(context.responseType(), caller);
        } catch (RemoteException e) {
            LOG.log(Level.WARNING, "Unable to contact server.", e);
            throw new ErrorResponseException(context.responseType(), e.getMessage(), 50000, 500);
        } catch (FinderException e) {
            LOG.log(Level.FINE, e.getMessage(), e);
            throw new ErrorResponseException(context.responseType(), e.getMessage(), 40100, 401);
        } catch (AuthenticationFailureException e) {
            LOG.log(Level.FINE, e.getMessage(), e);
            throw new ErrorResponseException(context.responseType(), e.getMessage(), 40100, 401);
        } catch (PermissionDeniedException e) {
            LOG.log(Level.FINE, e.getMessage(), e);
            throw new ErrorResponseException(context.responseType(), e.getMessage(), 40100, 401);
        } catch (SAXException e) {
            LOG.log(Level.FINE, e.getMessage(), e);
            throw new ErrorResponseException(context.responseType(), e.getMessage(), 40000, 400);
        } catch (IOException e) {
            LOG.log(Level.FINE, e.getMessage(), e);
            throw new ErrorResponseException(context.responseType(), e.getMessage(), 40000, 400);
        } catch (ParserConfigurationException e) {
            LOG.log(Level.FINE, e.getMessage(), e);
            throw new ErrorResponseException(context.responseType(), e.getMessage(), 40000, 400);
        }
    }

    /**
     * Logs out the caller named by the request: DataApiUtil is asked with true here, and the user
     * is found by the caller's id before logout.
     */
    @DELETE
    @Path("token")
    @Produces({ "application/xml; charset=utf-8",
            "application/json; charset=utf-8" })
    @Consumes({ "application/xml; charset=utf-8",
            "application/json; charset=utf-8" })
    public Response releaseToken(@Context ServletContext servletContext,
                                 @Context ServletConfig servletConfig,
                                 @Context HttpHeaders httpHeaders, @Context UriInfo uriInfo)
            throws ErrorResponseException {
        DataApiUtil service = new DataApiUtil(servletContext, servletConfig, httpHeaders, uriInfo);
        ContextParams context = new ContextParams(servletContext, servletConfig, httpHeaders, uriInfo);

        UserServer userServer = context.getCmClient().getUserServer();
        try {
            Caller caller = service.getLoggedInCaller(true);
            User user = userServer.getUserByUserId(caller.getUserId());
            user.logout(caller);
            // Success is 204 No Content with no body, only the negotiated type set.
            return Response.noContent().type(context.responseType()).build();
        } catch (RemoteException e) {
            LOG.log(Level.WARNING, "Unable to contact server.", e);
            throw new ErrorResponseException(context.responseType(), e.getMessage(), 50000, 500);
        } catch (CreateException e) {
            LOG.log(Level.WARNING, e.getMessage(), e);
            throw new ErrorResponseException(context.responseType(), e.getMessage(), 40100, 401);
        } catch (PermissionDeniedException e) {
            LOG.log(Level.FINE, e.getMessage(), e);
            throw new ErrorResponseException(context.responseType(), e.getMessage(), 40100, 401);
        }
    }

    /**
     * Request body for POST security/token, filled either by Gson through its fields or by the
     * model XML reader; the private constructor limits direct construction to this class, while
     * Gson instantiates it by reflection.
     */
    public static class Credentials {
        private String username;
        private String password;

        private Credentials() {
        }

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        /**
         * Any type compatible with JSON selects the Gson parser; everything else, including a null
         * type, goes to the XML parser.
         */
        public static Credentials create(String credentials, MediaType responseType, ModelDomain domain)
                throws SAXException, IOException, ParserConfigurationException {
            if (MediaTypes.JSON.isCompatible(responseType)) {
                return fromJson(credentials);
            } else {
                return fromXml(credentials);
            }
        }

        /**
         * Maps JSON keys username and password onto the same-named fields; unknown keys are
         * ignored and missing ones stay null.
         */
        private static Credentials fromJson(String json) {
            return new Gson().fromJson(json, Credentials.class);
        }

        private static Credentials fromXml(String xml)
                throws SAXException, IOException, ParserConfigurationException {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Reject DTDs so request bodies cannot pull in external entities.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = factory.newDocumentBuilder().
                    parse(new InputSource(new StringReader(xml)));
            // A fresh model domain named credentials is built per call and wraps this object, so
            // the XML reader writes straight into it.
            Credentials c = new Credentials();
            ModelDomainBase domain = new ModelDomainBase("credentials", true);
            ModelXMLUtil.fromXMLDispatcher(doc.getFirstChild(), new PojoAsModel(domain, c), domain, domain.getModelStoreFactory());
            return c;
        }
    }

    /**
     * Builds the login response: the token is the principal id string, then "::", then the session
     * key, e.g. id 42 with key abc gives 42::abc, the same form AuthenticationUtil.getAuthToken
     * builds and AuthenticationUtil.getLoggedInCaller splits.
     */
    private Response createAcquireTokenResponse(MediaType responseType, Caller caller)
            throws ErrorResponseException {
        String userId = caller.getUserId().getPrincipalIdString();
        String token = userId + "::" + caller.getSessionKey();
        TokenResponse r = new TokenResponse();
        r.setToken(token);
        r.setUserId(userId);
        if (MediaTypes.JSON.isCompatible(responseType)) {
            // HTML escaping is off so characters such as = or & in the token are written as-is
            // rather than as unicode escapes.
            GsonBuilder gb = new GsonBuilder().disableHtmlEscaping();
            return Response.ok().entity(gb.create().toJson(r)).type(MediaTypes.JSON).build();
        } else {
            // The XML branch serves every type not compatible with JSON, wrapping TokenResponse as
            // a model written under a tokenResponse root element.
            ModelDomainBase domain = new ModelDomainBase("tokenResponse", true);

            Document document = null;
            try {
                document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            } catch (ParserConfigurationException e) {
                // A parser configuration failure is a server setup problem, so it escapes as an
                // unchecked exception rather than an error response.
                throw new RuntimeException("Could not initate xml stack", e);
            }

            Model model = new PojoAsModel(domain, r);
            Element element = ModelDomainBase.toXML(model, document, "tokenResponse");
            document.appendChild(element);

            try {
                // Any serialization failure is reported as 500 in the type that was asked for.
                return Response.ok().entity(ModelXMLUtil.toString(element, true, "UTF8")).type(MediaTypes.XML).build();
            } catch (Exception e) {
                throw new ErrorResponseException(responseType, "Could not serialize output", 50000, 500);
            }
        }
    }
}
