/*
 * Exports content from the CM server over an authenticated HTTP GET. A request yields either one
 * content as a single XML document or, when a filter class is named, a filtered deep-copy tree
 * written as XML files or as a jar. The final service method brackets every request with a helper
 * login and logout. The helper must first be set up by init, because it supplies the CM server,
 * the user server and the charset. doGet resolves the id, checks READ permission, then calls
 * exportSingle or exportTree, and any failure is passed to ServletUtil.throwServletException.
 */
package com.dorvavia.cm.xml.webservice;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentIdFactory;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.app.deepcopy.DeepCopySettings;
import com.dorvavia.cm.app.deepcopy.filter.DeepCopyFilter;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.OperationNotAllowedException;
import com.dorvavia.cm.util.PermissionFactory;
import com.dorvavia.cm.xml.util.ContentXMLGenerator;
import com.dorvavia.cm.xml.util.export.deepcopy.DeepCopyJarExporter;
import com.dorvavia.cm.xml.util.export.deepcopy.DeepCopyStreamExporter;
import com.dorvavia.cm.xml.util.export.deepcopy.DeepCopyXMLFileExporter;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.AuthenticationFailureException;
import com.dorvavia.util.ServletUtil;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Connect streams between a ContentXMLGenerator and the servlet input/output
 * streams.
 */
@PublicApi
public class ExportServlet extends HttpServlet
{
    final protected static String CLASS = ExportServlet.class.getName();
    protected static Logger logger = Logger.getLogger(CLASS);

    /**
     * Per-servlet helper that holds the CM server, user server and charset used by every request;
     * its fields stay unset until init runs.
     */
    private final XMLWebServiceServletHelper helper =
        new XMLWebServiceServletHelper();
    
    @Override
    public void init(ServletConfig config) throws ServletException
    {
        super.init(config);

        // Runs after super.init so the config is stored first; without it cmServer is null and
        // every request fails.
        helper.init(config);
    }

    /**
     * Simple method to do an (authenticated) HTTP GET to fetch XML-exports of 
     * content, from within a web browser. 
     * 
     * Use parameter "contentid" (or "externalid") to export a single content.
     * 
     * Optionally specify "filterClassName" to deepcopy to another content 
     * store. Exports either as a collection of XML files, or a jar, depending 
     * on "exportToJar". 
     * A filter export requires "maxCopyTreeSize". If "parentId",
     * "includeContent", or "externalIdPrefix" are specified, they will be
     * used in the export, else ignored.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        ContentId contentId;
        String externalId = request.getParameter("externalid");

        // When both parameters are sent, "externalid" wins and "contentid" is ignored.
        if (externalId != null) {
            contentId = new ExternalContentId(externalId);
        } else {
            String id = request.getParameter("contentid");
            contentId = ContentIdFactory.createContentId(id);
        }

        // Boolean.valueOf is true only for "true" in any letter case, so a missing or other value
        // selects XML output.
        boolean useJar = Boolean.valueOf(request.getParameter("exportToJar"));

        // The content type depends only on "exportToJar" and is set before anything is written to
        // the response.
        if (useJar) {
            response.setContentType("application/java-archive");
        } else {
        response.setContentType("text/xml; charset=" + helper.charset);
        }

        try {
            // External ids are resolved to an internal id first, so the permission check and the
            // export both use the resolved id.
            if (contentId instanceof ExternalContentId) {
                contentId = helper.cmServer.findContentIdByExternalId((ExternalContentId) contentId);
            }
            
            if (!helper.cmServer.checkPermission(contentId, PermissionFactory
                    .create("READ", contentId), true)) {
                // Thrown inside the try, so a denied read reaches the client through the same
                // catch as any other failure.
                throw new OperationNotAllowedException(
                        "User does not have permission to access " + contentId);
            }
            
            String filterClassName = request.getParameter("filterClassName");
            // Both a missing and an empty "filterClassName" select the single-content export.
            if (filterClassName == null || filterClassName.length() == 0) {
                Document doc = exportSingle(contentId);

                ContentXMLGenerator.writeDocument(helper.charset, doc, response
                        .getOutputStream());
            } else {
                DeepCopyStreamExporter exporter;
                if (useJar) {
                    exporter = new DeepCopyJarExporter(helper.cmServer,
                            helper.userServer);
                } else {
                    exporter = new DeepCopyXMLFileExporter(helper.cmServer,
                            helper.userServer);
                }
                exportTree(request, response, exporter, contentId,
                        filterClassName);
            }
        } catch (Exception e) {
            ServletUtil.throwServletException(e);
        }
    }

    /**
     * Builds one content element with a ContentXMLGenerator and makes it the root of that
     * generator's own document, which the caller then serializes.
     */
    Document exportSingle(ContentId contentId) throws Exception
    {
        ContentRead content = helper.cmServer.getContent(contentId);

        ContentXMLGenerator generator = new ContentXMLGenerator(helper.cmServer,
                helper.userServer);
        
        Element top = generator.createContentElement(content);
        Document doc = generator.getDocument();
        doc.appendChild(top);
        return doc;
    }

    void exportTree(HttpServletRequest request,
            HttpServletResponse response,
            DeepCopyStreamExporter exporter,
            ContentId contentId,
            String filterClassName) throws Exception
    {
        // "parentId" must be an external id. If it parses as an internal content id,
        // UnsupportedOperationException is thrown. That exception is not caught by the
        // IllegalArgumentException handler, so it leaves the method. A value that fails to parse
        // is taken as the external id.
        String parentIdString = request.getParameter("parentId");
        ExternalContentId parentId = null;
        if (parentIdString != null && parentIdString.length() > 0) {
            try {
                ContentIdFactory.createContentId(parentIdString);
                throw new UnsupportedOperationException( "Can only use "
                        + "external IDs for export target");
            } catch (IllegalArgumentException e) {
                parentId = new ExternalContentId(parentIdString);
            }
        }
        
        String externalIdPrefix = request.getParameter("externalIdPrefix");
        // An empty prefix is treated the same as a missing one.
        if ("".equals(externalIdPrefix)) {
            externalIdPrefix = null;
        }
        
        // Loaded through the context class loader with initialization off, so the class's static
        // code does not run before the type check below.
        Class<?> filterClass = Class.forName(filterClassName, false, 
            Thread.currentThread().getContextClassLoader());
        if (!DeepCopyFilter.class.isAssignableFrom(filterClass)) {
            throw new IllegalArgumentException("Class " + filterClassName
                    + " is not a " + DeepCopyFilter.class.getName());
        }
        // newInstance needs an accessible no-argument constructor; failures propagate to doGet.
        DeepCopyFilter filter =
            filterClass.asSubclass(DeepCopyFilter.class).newInstance();
        DeepCopySettings settings = new DeepCopySettings(filter);
        // Required: a missing or non-numeric value makes Integer.valueOf throw
        // NumberFormatException, which aborts the export.
        int maxCopyTreeSize =
            Integer.valueOf(request.getParameter("maxCopyTreeSize")).intValue();
        settings.setMaxCopyTreeSize( maxCopyTreeSize );
        // Content references are allowed only when "includeContent" is "true"; otherwise they
        // default to off.
        boolean includeContent = Boolean.valueOf(request.getParameter("includeContent"));
        settings.setAllowContentReferences(includeContent);

        // The parent's external id, or null when none was given, is passed as both of the two
        // arguments that follow the prefix.
        exporter.exportTree(response.getOutputStream(), contentId, externalIdPrefix,
                parentId != null ? parentId.getExternalId() : null,
                parentId != null ? parentId.getExternalId() : null, settings);
    }

    /**
     * Login happens before dispatch and logout happens in finally, so the caller is cleared even
     * when the handler throws. An authentication failure becomes an error response from the
     * helper. A ServletException passes through unchanged, and any other exception, IOException
     * included, is wrapped in a ServletException.
     */
    @Override
    public final void service( HttpServletRequest request,
                               HttpServletResponse response )
        throws ServletException,IOException
    {
    	try {
    	    boolean loggedIn = helper.login(request);
        	
        	try {
                super.service( request, response );
        	} finally {
        		helper.logout(loggedIn);
        	}
    	} catch (AuthenticationFailureException e) {
    		helper.doAuthenticationFailure(response, e);
    	} catch (ServletException e) {
    		throw e;
    	} catch (Exception e) {
    		throw new ServletException(e.getMessage(), e);
    	}
    }
}
