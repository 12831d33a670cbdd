/*
 * Maps content ids and file names to servlet URLs made of a servlet path, a content id path, "!"
 * and a file name, and parses incoming requests back into content ids and that file name. The
 * servlet path and the root content id come from the constructors or, later, from init with
 * servlet init parameters. Each path-building call reads them and throws NullPointerException
 * while the servlet path is unset. The "!" separator ties building to parsing: the parsing methods
 * cut the path info at its last "!", so the text before it names content and the text after it is
 * the file.
 */
package com.dorvavia.cm.servlet.dispatcher.old;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentIdFactory;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * Default implementation of a ContentFilePathBuilder.
 * 
 * Builds and parses webapp paths in the format <code>/servlet_path/[content_id]!<filename></code>
 * (if servletPath is <code>/files</code> and contentId is <code>topmenu.iid.1.3</code>
 * and filename is <code>menu.png</code> the webapp path will be:
 * <code>/files/topmenu.iid.1.3!menu.png</code>)
 *
 */
@PublicApi
public class DefaultContentFilePathBuilder extends AbstractContentFilePathBuilder
implements ContentFilePathBuilder {

    /**
     * Used both when building and when parsing; parsing looks for the last occurrence, so the file
     * name built by getWebAppPath must not leave a literal "!" after decoding by the container.
     */
    private final static String FILE_SEPARATOR = "!";

    private final static String CLASS = DefaultContentFilePathBuilder.class.getName();
    private final static Logger logger = Logger.getLogger(CLASS);

    /**
     * Held without a trailing slash; null until a constructor argument or init supplies it.
     */
    private String _contentFileServletPath;
    private ContentId _rootContentId;

    /**
     * Leaves both the servlet path and the root null, so every path-building method throws until
     * init or a setter path provides the servlet path.
     */
    public DefaultContentFilePathBuilder() {
        this(null);
    }

    public DefaultContentFilePathBuilder(String contentFileServletPath) {
        this(contentFileServletPath, null);
    }

    /**
     * The root may be null; requests without path info then resolve to an array holding a single
     * null id.
     */
    public DefaultContentFilePathBuilder(String contentFileServletPath, ContentId rootContentId) {
        _rootContentId = rootContentId;
        
        setContentFileServletPath(contentFileServletPath);
    }

    /**
     * The init parameter overwrites the constructor's servlet path even when the parameter is
     * absent, which resets it to null, while the root is replaced only when RootContentId is
     * non-blank.
     */
    public void init(ServletConfig servletConfig) 
        throws ServletException
    {
        setContentFileServletPath(servletConfig.getInitParameter("ContentFileServletPath"));

        String rcString = servletConfig.getInitParameter("RootContentId");
        if (rcString != null && rcString.trim().length() > 0) {
            try {
                // A string that ContentIdFactory rejects with a RuntimeException is kept as an
                // ExternalContentId wrapping the raw text, so a non-numeric name still works as
                // the root.
                _rootContentId = ContentIdFactory.createContentId(rcString);    
            }
            catch(RuntimeException e) {
                _rootContentId = new ExternalContentId(rcString);
            }
        }

        logger.config(servletConfig.getServletName() + " servlet: " +
                      "ContentFileServletPath=" + getContentFileServletPath());
        logger.config(servletConfig.getServletName() + " servlet: " +
                      "RootContentId=" + _rootContentId);
    }

    private void setContentFileServletPath(String path) {
        // Strips only one trailing slash: "/files/" becomes "/files", "/files//" becomes
        // "/files/", and null stays null.
        _contentFileServletPath = path;
        if (_contentFileServletPath != null && _contentFileServletPath.endsWith("/")) {
            _contentFileServletPath =
                _contentFileServletPath.substring(0, _contentFileServletPath.length()-1);
        }
    }
    
    @Override
    public String getWebAppPath(ContentId contentId, String fileName) {
        return getWebAppPath(contentId, fileName, null);
    }

    @Override
    public String getWebAppPath(ContentId contentId, String fileName, Map extraParameters) {
        if (getContentFileServletPath() == null) {
            throw new NullPointerException("contentFileServletPath is null");
        }
        return getWebAppPath(getContentFileServletPath(), contentId, fileName, extraParameters);
    }

    @Override
    public String getWebAppPath(String servletPath, ContentId contentId, String fileName, Map extraParameters) {
        String path = getWebAppPath(servletPath, contentId);
            
        try {
            // Encoded twice: "a b!.png" becomes "a+b%21.png" and then "a%2Bb%2521.png". The
            // container decodes the path info once to "a+b%21.png", and getFileName's URLDecoder
            // call restores "a b!.png". No literal "!" from the name reaches the separator search.
            fileName = URLEncoder.encode(URLEncoder.encode(fileName, "UTF-8"), "UTF-8");
        }
        catch(UnsupportedEncodingException e) {
            // If encoding throws, only a warning is logged, and fileName keeps its unencoded
            // value.
            logger.logp(Level.WARNING, CLASS, "getWebAppPath",
                        "Unsupported encoding when urlencoding filename ");
        }
        
        // The extra parameters go after the file name, so they end up at the very end of the URL.
        return appendExtraParameters(path + FILE_SEPARATOR + fileName, extraParameters);
    }

    /**
     * These overloads all funnel into the seven-argument form, filling in null extra parameters,
     * the configured root and the configured servlet path as needed.
     */
    public String getFriendlyWebAppPath(ContentId[] contentIds,
                                        int index,
                                        PolicyCMServer cmServer,
                                        String fileName) throws CMException {
        return getFriendlyWebAppPath(contentIds, index, cmServer, fileName, null);
    }

    public String getFriendlyWebAppPath(ContentId[] contentIds,
                                        int index,
                                        PolicyCMServer cmServer,
                                        String fileName,
                                        Map extraParameters) throws CMException {
        return getFriendlyWebAppPath(contentIds, index, getRootContentId(), cmServer, fileName, extraParameters);
    }
    
    public String getFriendlyWebAppPath(ContentId[] contentIds,
                                        int index,
                                        ContentId rootContentId,
                                        PolicyCMServer cmServer,
                                        String fileName) throws CMException {
        return getFriendlyWebAppPath(contentIds, index, rootContentId, cmServer, fileName, null);
    }

    public String getFriendlyWebAppPath(ContentId[] contentIds,
                                        int index,
                                        ContentId rootContentId,
                                        PolicyCMServer cmServer,
                                        String fileName,
                                        Map extraParameters) throws CMException {
        if (getContentFileServletPath() == null) {
            throw new NullPointerException("contentFileServletPath is null");
        }
        
        return getFriendlyWebAppPath(getContentFileServletPath(), contentIds, index, rootContentId, cmServer, fileName, extraParameters);
    }
    
    public String getFriendlyWebAppPath(String servletPath,
                                        ContentId[] contentIds,
                                        int index,
                                        ContentId rootContentId,
                                        PolicyCMServer cmServer,
                                        String fileName,
                                        Map extraParameters) throws CMException {
        String path = getFriendlyWebAppPath(servletPath,
                                            contentIds,
                                            index,
                                            rootContentId,
                                            cmServer);
            
        // Unlike getWebAppPath, the fileName here is appended exactly as given, with no URL
        // encoding.
        return appendExtraParameters(path + FILE_SEPARATOR + fileName, extraParameters);
    }

    protected ContentId getRootContentId() {
        return _rootContentId;
    }

    protected String getContentFileServletPath() {
        return _contentFileServletPath;
    }

    public ContentId[] getContentIds(HttpServletRequest request, PolicyCMServer cmServer)
        throws CMException
    {
        // Example: "/topmenu.iid.1.3!menu.png" is cut at the last "!" to "/topmenu.iid.1.3" before
        // resolving. Path info without "!" is passed on whole.
        String pathInfo = getPathInfo(request);
        ContentId rootContentId = getRootContentId();
        if (pathInfo != null) {
            int fileIndex = pathInfo.lastIndexOf(FILE_SEPARATOR);
            if (fileIndex > -1) {
                pathInfo = pathInfo.substring(0, fileIndex);
            }
            return getContentIds(pathInfo, rootContentId, cmServer);
        }
        else {
            // Without path info the result is just the root, which is a one-element array holding
            // null when no root is configured.
            return new ContentId[] { rootContentId };
        }
        
    }
        
    /**
     * Same cut at the last "!" as getContentIds, but it resolves a single id through the inherited
     * overload and returns the bare root when there is no path info.
     */
    public ContentId getContentId(HttpServletRequest request, PolicyCMServer cmServer) throws CMException {
        String pathInfo = getPathInfo(request);
        
        ContentId rootContentId = getRootContentId();
        
        if (pathInfo != null) {
            int fileIndex = pathInfo.lastIndexOf(FILE_SEPARATOR);
            if (fileIndex > -1) {
                pathInfo = pathInfo.substring(0, fileIndex);
            }
            return getContentId(pathInfo, rootContentId, cmServer);
        }
        else {
            return rootContentId;
        }
    }

    /**
     * Ignores both the request and the server and returns the configured root.
     */
    public ContentId getRootContentId(HttpServletRequest request, PolicyCMServer cmServer) throws CMException {
        return getRootContentId();
    }


    public String getFileName(HttpServletRequest request, PolicyCMServer cmServer) {
        String pathInfo = getPathInfo(request);
        
        // The result is "" when there is no path info or no separator. The text after the last "!"
        // is decoded with URLDecoder's one-argument form, which uses the platform default charset.
        int slashIdx = pathInfo != null ? pathInfo.lastIndexOf(FILE_SEPARATOR) : -1;
        
        return slashIdx >= 0
                ? URLDecoder.decode(pathInfo.substring(slashIdx + 1))
                : "";
    }
    
    protected String getPathInfo(HttpServletRequest req) {
        // During RequestDispatcher.include the request's own getPathInfo still describes the outer
        // request. The servlet spec exposes the included target's path info through these
        // attributes, and the servlet_path attribute's presence marks an include.
        if (req.getAttribute("javax.servlet.include.servlet_path") == null) {
            return req.getPathInfo();
        } else {
            return (String) req
                    .getAttribute("javax.servlet.include.path_info");
        }
    }
}
