/*
 * Builds servlet-relative paths from a chain of content IDs and parses such paths back into IDs.
 * The plain getWebAppPath overloads join the servlet path and each ID string with "/". The
 * friendly variants pass each ID through getFriendlyPathSegment, which substitutes the content's
 * external ID when it has one. The overloads that take a Map wrap the plain result with
 * appendExtraParameters. In the reverse direction, getContentId calls getContentIds, which calls
 * resolveContentId once per non-blank segment. No instance state is kept, so one instance can
 * serve concurrent calls.
 */
package com.dorvavia.cm.servlet.dispatcher.old;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentIdFactory;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base class for path builders that produce friendly path URLs that can be
 * used to reach content files.
 */
@PublicApi
public abstract class AbstractContentFilePathBuilder {
    private static final String CLASS = AbstractContentFilePathBuilder.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS);
    
    public static final String CONTENT_SEPARATOR = "/";
    
    /**
     * Creates a Web application path to the file, relative to the context. Does the same job as 
     * {@link #getWebAppPath(String servletPath, ContentId contentId)} but one can also send in
     * a Map of extra request parameters.
     * 
     * @param extraParameters
     *            Map <String, String[]> keyed on the parameter name, with the value being a array of strings
     *            with one or more values.
     */
    public String getWebAppPath(String servletPath, ContentId contentId, 
            Map extraParameters)
    {
        return appendExtraParameters(getWebAppPath(servletPath, contentId), extraParameters);
    }
    
    /**
     * Yields servletPath + "/" + the ID string. For example, "/content" and an ID whose string is
     * "S" give "/content/S".
     */
    public String getWebAppPath(String servletPath, ContentId contentId) {
        StringBuffer path = new StringBuffer(servletPath);
        path.append(CONTENT_SEPARATOR);
        path.append(contentId.getContentIdString());
        return new String(path);
    }

    public String getWebAppPath(String contentFileServletPath, ContentId[] contentIds, 
            int index, Map extraParameters)
    {
        return appendExtraParameters(getWebAppPath(contentFileServletPath, contentIds, index), 
                extraParameters);
    }
    
    /**
     * IDs before index are skipped. If index is at least contentIds.length, only the servlet path
     * is returned. A negative index throws ArrayIndexOutOfBoundsException.
     */
    public String getWebAppPath(String contentFileServletPath, ContentId[] contentIds, int index) {
        StringBuffer path = new StringBuffer(contentFileServletPath);
        for (int i = index; i < contentIds.length; i++) {
            path.append(CONTENT_SEPARATOR);
            path.append(contentIds[i].getContentIdString());
        }
        return new String(path);
    }

    public String getFriendlyWebAppPath(String servletPath, ContentId[] contentIds, int index, 
            ContentId rootContentId, PolicyCMServer cmServer, Map extraParameters) 
            throws CMException {
        return appendExtraParameters(getFriendlyWebAppPath(servletPath, contentIds, index, 
                rootContentId, cmServer), extraParameters);
    }
    
    public String getFriendlyWebAppPath(String contentFileServlet, ContentId[] contentIds, int index, 
            ContentId rootContentId, PolicyCMServer cmServer) 
        throws CMException 
    {
    	// Fails fast with a descriptive message, before any content lookups are made for the
    	// segments.
    	if (contentFileServlet == null) {
    		throw new NullPointerException("contentFileServletPath is null");
    	}
    	
        StringBuffer path = new StringBuffer(contentFileServlet);
        path.append(getFriendlyPathSegments(contentIds, index, rootContentId, cmServer));
        return new String(path);
    }
    
    /**
     * The first appended pair uses '?' unless the path already holds one, and every later pair
     * uses '&'. Keys and values are appended without URL encoding, in the map's iteration order. A
     * String[] value adds one pair per element. Any other value adds one pair through toString, so
     * a null value throws NullPointerException. Example: "/c/A" with {p=["1","2"]} gives
     * "/c/A?p=1&p=2", and "/c/A?x=y" gives "/c/A?x=y&p=1&p=2". An empty array adds nothing for its
     * key.
     */
    public String appendExtraParameters(String webAppPath, Map extraParameters) {
        if (extraParameters == null || extraParameters.size() == 0) {
            return webAppPath;
        }
        
        StringBuffer requestPath = new StringBuffer(webAppPath);
        // start of extra request parameters
        int i = webAppPath.indexOf('?');
        // use a & since the query string parameter is available already
        char c = i > -1 ? '&' : '?';           
        Iterator parameterKeys = extraParameters.keySet().iterator();
        while (parameterKeys.hasNext()) { 
            String key = (String) parameterKeys.next();
            Object value = extraParameters.get(key);
            String[] vals = value instanceof String[] ? (String[]) value
                    : new String[] { value.toString() };
            for (int j = 0; j < vals.length; j++) {
                requestPath.append(c + key + '=' + vals[j]);
                c = '&';
            }
        }
        return new String(requestPath);
    }
    
            
    /**
     * Every segment is prefixed with "/", so the result is "" when index is at least
     * contentIds.length. Otherwise it looks like "/E1/S2", mixing external IDs and plain ID
     * strings.
     */
    protected String getFriendlyPathSegments(ContentId[] contentIds, int index, 
            ContentId rootContentId, PolicyCMServer cmServer) 
        throws CMException {
        
        if (rootContentId == null) {
            throw new NullPointerException("rootContentId needed to generate friendly paths");
        }
        
        StringBuffer path = new StringBuffer();
        
        ContentId previousId = rootContentId;
        
        for (int i = index; i < contentIds.length; i++) {
            path.append(CONTENT_SEPARATOR);
            path.append(getFriendlyPathSegment(contentIds[i], previousId, cmServer));
            previousId = contentIds[i];
        }
        
        return new String(path);        
    }
    
    /**
     * Falls back to the plain ID string when the content has no external ID. It also falls back
     * when any Exception occurs, including a CMException from getContent, which is logged here and
     * not thrown.
     */
    protected String getFriendlyPathSegment(ContentId id, ContentId previousId, 
            PolicyCMServer cmServer) 
        throws CMException {
        
        try {
            ContentRead content = cmServer.getContent(id);
            ExternalContentId externalId = content.getExternalId();
            
            if (externalId != null) {
                return externalId.getExternalId();
            }
        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "getFriendlyPathSegment", "Exception while getting " +
                            "external ID", e);
        }
        
        return id.getContentIdString();
    }
    
    /**
     * Segments are resolved left to right, each relative to the last one that resolved. A segment
     * that does not resolve is dropped, and the chain continues from its predecessor. Blank
     * segments, such as the empty one produced by a leading "/" or by "//", are skipped. For
     * example, "/a//b" splits into "", "a", "", "b", and only "a" and "b" are resolved.
     */
    protected ContentId[] getContentIds(String pathInfo, ContentId rootContentId, 
            PolicyCMServer cmServer) 
        throws CMException {
        
        List contentIds = new ArrayList();
        ContentId contentId = rootContentId;
        
        String[] segments = pathInfo.split("/");
        
        for (int i = 0; i < segments.length; i++) {
            if (segments[i].trim().length() > 0) {
                ContentId nextContentId = resolveContentId(segments[i], contentId, cmServer);
                
                if (nextContentId != null) {
                    contentId = nextContentId;
                    contentIds.add(contentId);
                }
            }
        }
        
        return (ContentId[]) contentIds.toArray(new ContentId[0]);
    }
    
    protected ContentId getContentId(String pathInfo, ContentId rootContentId, PolicyCMServer cmServer)
            throws CMException {
        ContentId[] contentIds = getContentIds(pathInfo, rootContentId, cmServer);
        
        // A path with no resolvable segment, including "" or "/", maps to the root content itself.
        if (contentIds.length == 0) {
            return rootContentId;
        } else {
            return contentIds[contentIds.length - 1];
        }
    }
    
    
    /**
     * A segment that ContentIdFactory rejects with a RuntimeException is treated as an external
     * ID. Either form is then looked up, and the ID the server reports is returned, so an external
     * ID resolves to the content's real ID. A CMException is logged and yields null, while other
     * exceptions propagate.
     */
    protected ContentId resolveContentId(String pathSegment, ContentId previousId, 
            PolicyCMServer cmServer) 
        throws CMException {
        
        ContentId contentId = null;
        
        try {                    
            contentId = ContentIdFactory.createContentId(pathSegment);
        } catch (RuntimeException e) {
            contentId = new ExternalContentId(pathSegment);
        }
        
        try {
            ContentRead content = cmServer.getContent(contentId);
            return content.getContentId();
        } catch (CMException cme) {
            logger.log(Level.WARNING, "can't resolving content id for " + 
                    "path segment '" + pathSegment + "'", cme);
        }
        
        return null;
    }
    
}
