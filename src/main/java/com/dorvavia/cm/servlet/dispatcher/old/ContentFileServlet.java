/*
 * Serves files attached to content. init derives a context-relative cache directory from the
 * CMServer "filesRoot" setting, creates the configured ContentFilePathBuilder and reads the
 * DispatchToJSP flag. service takes the CM server that RequestPreparator put on the request and
 * asks the path builder for the content ID and the file name. It then hands both to respond, which
 * either dispatches a cached JSP through the container or streams the file bytes. When the ID is
 * null or a CMException or IOException occurs, handleNotFound sends a 404 instead. createFileUrl
 * builds URLs in the "<servlet><id>!<encoded path>" form.
 */
package com.dorvavia.cm.servlet.dispatcher.old;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.servlet.RequestPreparator;
import com.dorvavia.ejb.cm.file.FilesBase;
import com.dorvavia.pear.Application;
import com.dorvavia.pear.ServletApplicationFactory;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.pear.config.ConfigReadException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.GenericServlet;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Forwards or streams requests from the user back to a file with the content and file path specified in the 
 * request.
 * 
 * <h3>Security</h3>
 * 
 * For content files in the cache, if filesRoot is set for this application 
 * (that is, it is in the web app /WEB-INF directory), JSPs will be dispatched
 * as JSPs unless the DispatchToJSP init parameter is "false".
 * 
 */
@PublicApi
public class ContentFileServlet extends GenericServlet
{
	private static final String CLASS = ContentFileServlet.class.getName();
	private static final Logger logger = Logger.getLogger(CLASS);
	
	/**
	 * Placed between the content ID string and the encoded file path in URLs built by
	 * createFileUrl.
	 */
	private static final String FILE_SEPARATOR = "!";
	
	/**
	 * Context-relative path starting with "/WEB-INF" and ending with "/", or null when filesRoot
	 * is not configured. A null value disables JSP dispatching in respond.
	 */
	private String cacheStorageRoot;
		
	private ContentFilePathBuilder pathBuilder;
	
	private boolean dispatchToJSP = true;
	
	/**
	 * Initializes the servlet and looks up the local cache storage directory.
	 */
	public void init() 
		throws ServletException 
	{
		Application application = 
			ServletApplicationFactory.createApplication(getServletContext());
		ConfigRead cacheConfig = null;
		try {
			cacheConfig = application.getConfig("CMServer");
		} catch (ConfigReadException e) {
			// A missing CMServer configuration is treated like an unset filesRoot and is not an
			// init failure.
			cacheConfig = null;
		}
		
        if (cacheConfig != null && cacheConfig.isSet("filesRoot")) {
            File fileRoot = cacheConfig.getFile("filesRoot");
            String fileRootStr = fileRoot.getPath();
            fileRootStr = fileRootStr.replace(File.separatorChar, '/');
            
            // The path is cut at the first "/WEB-INF" so the request dispatcher can address it
            // relative to the context. For example, "C:\app\WEB-INF\files" becomes
            // "C:/app/WEB-INF/files" and then "/WEB-INF/files/".
            int webappRootIdx = fileRootStr.indexOf("/WEB-INF");
            
            if (webappRootIdx < 0) {
                
                // cache is not in webapp, so files can't be dispatched 
                throw new javax.servlet.UnavailableException(
                    "Undispatchable cache file storage");
            } else {
                cacheStorageRoot = fileRootStr.substring(webappRootIdx);
                    
                if (cacheStorageRoot.charAt(cacheStorageRoot.length() - 1) != '/') {
                    cacheStorageRoot += '/';
                }    
            }
        }
        
        String pathBuilderStr = getServletConfig().getInitParameter(
        		"PathBuilder");
        
        if (pathBuilderStr == null) {
            pathBuilderStr = DefaultContentFilePathBuilder.class.getName();
        }
   
        // Any failure, such as an unknown class, no public no-arg constructor or a class that is
        // not a ContentFilePathBuilder (ClassCastException), is logged and replaced by the default
        // builder.
        try {
            Class clazz = Class.forName(pathBuilderStr, true, 
            		Thread.currentThread().getContextClassLoader());
            
            pathBuilder = (ContentFilePathBuilder) clazz.newInstance();
        } catch (Exception e) {
            logger.logp(Level.SEVERE, CLASS, "init", 
                "Failed to instantiate a ContentFilePathBuilder", e);
                
            pathBuilder = new DefaultContentFilePathBuilder();
        } 
        
        // init is called on whichever builder ends up in use, including the fallback.
        pathBuilder.init(getServletConfig());
        
        logger.config(getServletConfig().getServletName() + 
        		" servlet: cacheStorageRoot=" + cacheStorageRoot);
        logger.config(getServletConfig().getServletName() + 
        		" servlet: PathBuilder=" + pathBuilder.getClass().getName());
        
        String dispatchToJSPStr = getServletConfig().getInitParameter("DispatchToJSP");
        // Only the value "false", in any letter case, disables dispatching; an absent parameter
        // leaves it enabled.
        dispatchToJSP = !("false".equalsIgnoreCase(dispatchToJSPStr));
	}	
		
	/**
     * Returns the file given by the content ID and file path in the request.
     */
	public void service(ServletRequest request, ServletResponse response) 
		throws ServletException, IOException 
	{
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;
        
        PolicyCMServer cmServer = RequestPreparator.getCMServer(httpRequest);
                
        if (cmServer == null) {
            throw new UnavailableException(
            		"No CMServer found in request (no RequestPreparator " +
    			"earlier in filter chain?)");	        
        } else {
            try {
                ContentId contentId = pathBuilder.getContentId(httpRequest, cmServer);

    			if (contentId != null) {
    				ContentRead content = cmServer.getContent(contentId);
    				String filePath = pathBuilder.getFileName(httpRequest, cmServer);
    								
    				respond(httpRequest, httpResponse, content, filePath);
    				
    				// Returning here keeps a successful response from falling through to the 404
    				// below.
    				return;
    			}
            } catch (CMException e) {
                logger.logp(Level.WARNING, CLASS, "service", 
                    "Failed to dispatch request", e);
            } catch (IOException e) {
                logger.logp(Level.WARNING, CLASS, "service", 
                    "Failed to dispatch request", e);
            }
                
            // Reached when the content ID is null or after a logged CMException or IOException. A
            // ServletException propagates instead.
            handleNotFound(httpRequest, httpResponse);
        }    
	}
		
    public static String createFileUrl(
    		String contentFileServlet, 
    		String contentIdString,
    		String filePath, 
    		String urlEncoding)
    	throws UnsupportedEncodingException
    {
        // No separator is inserted between contentFileServlet and the ID. The file path is encoded
        // twice, first with the platform default encoding and then with urlEncoding. For example,
        // "a b.txt" becomes "a+b.txt" and then "a%2Bb.txt", so ("/files/", "X", "a b.txt",
        // "UTF-8") gives "/files/X!a%2Bb.txt".
        return contentFileServlet
        	+ contentIdString + FILE_SEPARATOR
        	+ URLEncoder.encode(URLEncoder.encode(filePath), urlEncoding);
    }    
    
    protected void respond(HttpServletRequest request, HttpServletResponse response, ContentRead content, String path) 
        throws ServletException, CMException, IOException 
    {
        // The JSP branch runs only when dispatching is enabled, the path ends in ".jsp" and a
        // cache root under /WEB-INF exists. All other files are streamed.
        if (dispatchToJSP && path.endsWith(".jsp") && cacheStorageRoot != null) {
            // exporting without a stream makes the file available in the local cache storage
            content.exportFile(path, null);
            
            String webpath = cacheStorageRoot + 
                FilesBase.createPath(content.getContentId()).replace(File.separatorChar, '/') + 
                "/user/" + FilesBase.checkPath(path);
            
            RequestDispatcher rd = 
                request.getRequestDispatcher(webpath);
           
            // forward is not allowed once the response is committed, so the JSP output is included
            // in that case.
            if (response.isCommitted()) {
            	rd.include(request, response);
            } else {
            	rd.forward(request, response);
            }
        } else {
            // stream the file to the response
            long fileSize = content.getFileInfo(path).getSize();
            // setContentLength takes an int, so files of Integer.MAX_VALUE bytes or more are sent
            // without a length header.
            if (fileSize < Integer.MAX_VALUE) {
            	response.setContentLength((int) fileSize);
            }
            
            // The type is looked up from the file name through the container's MIME mapping; an
            // unknown type is sent as a generic binary stream.
            String mimeType = getServletContext().getMimeType(path);
            if (mimeType == null) {
            	mimeType = "application/octet-stream";
            }
            response.setContentType(mimeType);
            
            content.exportFile(path, response.getOutputStream());
        }           
    }

	/*
	 * Sends a 404 response unless the response is already committed.
	 */
	protected void handleNotFound(
			HttpServletRequest httpRequest,
			HttpServletResponse httpResponse) 
		throws ServletException, IOException 
	{
		// sendError is not allowed on a committed response, so a partly written response is left
		// as it is.
		if (!httpResponse.isCommitted()) {
			httpResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	}
}
