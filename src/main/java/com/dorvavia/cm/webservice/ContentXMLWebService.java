/*
 * Servlet that authenticates each HTTP request and then passes GET, POST, PUT and DELETE to
 * request handlers built once in init. init gets a CmClient from the servlet context and builds a
 * Dependencies object from it. It copies that object's collaborators into fields and creates one
 * handler per method through the matching factory. service logs the user in, dispatches through
 * HttpServlet only when login succeeds, and logs out in a finally block. destroy releases the
 * authenticator if init got far enough to set it.
 */
package com.dorvavia.cm.webservice;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.servlet.impl.ContentRequestValidator;
import com.dorvavia.cm.webservice.action.ActionCreateAndImportContent;
import com.dorvavia.cm.webservice.action.ActionFailedException;
import com.dorvavia.cm.webservice.action.MalformedPathException;
import com.dorvavia.cm.webservice.contentxml.XmlImporter;
import com.dorvavia.cm.webservice.contentxml.XmlTransformer;
import com.dorvavia.cm.webservice.contentxml.XmlValidator;
import com.dorvavia.cm.webservice.requesthandler.RequestHandler;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.pear.impl.InternalApplicationUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Transformer;

public class ContentXMLWebService extends HttpServlet {

    private static final long serialVersionUID = -8172930678134490361L;

    public final static Logger LOG = LogUtil.getLog();

    public HttpServletResponseHeaderFactory _responseHeaderFactory;

    public PolicyCMServer _cmServer;

    XmlValidator _xmlValidatorCommon;

    XmlTransformer _xmlTransformerUpdate;

    Authenticator _authenticator;

    public XmlImporter _importer;

    String _tagDomain;

    public ResponseErrorHandler responseErrorHandler;

    RequestHandler getHandler;
    RequestHandler postHandler;
    RequestHandler deleteHandler;
    public ActionCreateAndImportContent actionCreateContent;
    PermissionHandler writePermissionHandler;
    ContentRequestValidator _contentRequestValidator;
    ContentIdParserComplex _contentIdParserComplex;

    Dependencies dep;

    ContentResponseCreator _contentResponseCreator;
    ContentLocationResolver _relativeContentLocationResolver;
    ContentLocationResolver _absoluteContentLocationResolver;

    Transformer _transformer;

    private RequestHandler putHandler;

    public ContentXMLWebService() {
        super();
    }

    @Override
    public void destroy() {
        // _authenticator is assigned only after Dependencies is built in init, so it is still null
        // if init failed before that point or never ran.
        if (_authenticator != null) {
            _authenticator.destroy();
        }
        super.destroy();
    }

    @Override
    public void init(ServletConfig config) throws ServletException {
    	try {

    	    CmClient cmClient = InternalApplicationUtil
    	    	.getCmClient(config.getServletContext());

    	    // Built before the handler factories below, which each take this same instance, so all
    	    // four handlers share one set of collaborators.
    	    dep = new Dependencies(this, config, cmClient);

    		_authenticator = dep.authenticator;

    		_cmServer = dep.cmServer;
    		_contentIdParserComplex = dep.contentIdParserComplex;
    		_contentRequestValidator = dep.contentRequestValidator;
    		_importer = dep.xmlImporter;
    		_responseHeaderFactory = dep.headerFactory;
    		_tagDomain = dep.tagDomain;
    		_xmlTransformerUpdate = dep.xmlTransformerUpdate;
    		_xmlValidatorCommon = dep.xmlValidatorCommon;
    		_contentResponseCreator = dep.contentResponseCreator;
    		_relativeContentLocationResolver = dep.relativeContentLocationResolver;
    		_absoluteContentLocationResolver = dep.absoluteContentLocationResolver;
    		_transformer = dep.transformer;
    		writePermissionHandler = dep.writePermissionHandler;
    		responseErrorHandler = dep.responseErrorHandler;

    		getHandler = new RequestHandlerGetFactory(dep).createHandler();
    		postHandler = new RequestHandlerPostFactory(dep).createHandler();
    		deleteHandler = new RequestHandlerDeleteFactory(dep).createHandler();
    		putHandler = new RequestHandlerPutFactory(dep).createHandler();
    	} catch (Exception e) {
    		// Wrapping every failure, checked or not, in ServletException makes init fail in the
    		// form the container expects, and the container then does not put the servlet into
    		// service.
    		throw new ServletException("Problem creating webservice from servlet context: " + e.getMessage(), e);
    	}
    }

    /**
     * Overridden to authenticate the user before servicing the request.
     */
    @Override
    public void service(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        // When this returns false, handleAuthentication has already set a 401 or error response,
        // so nothing is dispatched and logout is not called.
        if (handleAuthentication(request, response)) {
            try {
                // HttpServlet.service picks doGet, doPost, doPut or doDelete by HTTP method; other
                // methods fall back to HttpServlet's defaults.
                super.service(request, response);
            } catch (ServletException e) {
                // Each catch only logs and rethrows the same exception, so the container still
                // sees the original failure; the four types cover every throwable the dispatch can
                // raise.
                LOG.log(Level.SEVERE, "Error in web service", e);
                throw e;
            } catch (IOException e) {
                LOG.log(Level.SEVERE, "Error in web service", e);
                throw e;
            } catch (Error e) {
                LOG.log(Level.SEVERE, "Error in web service", e);
                throw e;
            } catch (RuntimeException e) {
                LOG.log(Level.SEVERE, "Error in web service", e);
                throw e;
            } finally {
                // Runs after every dispatched request, whether it succeeds or throws, ending the
                // login that handleAuthentication began.
                _authenticator.logout();
            }
        }
    }

    public boolean handleAuthentication(HttpServletRequest request,
            HttpServletResponse response) throws IOException {

        // Stays false on both a refused login and an exception, and either way the response has
        // already been set up by this method.
        boolean loggedIn = false;

        try {
            if (_authenticator.login(request, response)) {
                // user is logged in and can execute one of the commands
                loggedIn = true;
            } else {
                // login failed, so ask again
                response.setContentType("text/plain;charset=UTF-8");
                // Only content type and status are set here, and no body is written.
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            }
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Exception while handling web service request: " + e.getMessage(), e);
            // Any exception from login becomes a 500 with a generic message through
            // responseErrorHandler, while the detail goes to the log.
            responseErrorHandler.handleError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unknown error occured", e);
        }

        return loggedIn;
    }


    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        try{
            // Both path and action failures are reported as 400 with the exception's message;
            // runtime exceptions escape to service, which logs them and rethrows.
            getHandler.handleRequest(request, response);
        } catch (MalformedPathException e) {
            responseErrorHandler.handleError(response, HttpServletResponse.SC_BAD_REQUEST, e.getMessage(), e);
        } catch (ActionFailedException e) {
            responseErrorHandler.handleError(response, HttpServletResponse.SC_BAD_REQUEST, e.getMessage(), e);
        }
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        try {
            // Only InvalidContentListPositionException is mapped to 400 here, and
            // doPostWithoutExceptionHandling leaves that exception to its caller.
            doPostWithoutExceptionHandling(request, response);
        } catch (InvalidContentListPositionException e) {
            responseErrorHandler.handleError(response, HttpServletResponse.SC_BAD_REQUEST, e.getMessage(), e);
        }
    }

    public void respondWithAtomEntry(ContentRead content, HttpServletRequest request, HttpServletResponse response) throws IOException, CMException {
    }


    void doPostWithoutExceptionHandling(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        postHandler.handleRequest(request, response);
    }

    @Override
    public void doPut(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        // PUT has no error mapping of its own, so anything the handler throws goes up to service,
        // where it is logged and rethrown.
        putHandler.handleRequest(request,  response);
    }

    protected void doDelete(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException {

        // As with PUT, failures from the delete handler are not turned into error responses here
        // but reach service unchanged.
        deleteHandler.handleRequest(req, resp);
    }

}
