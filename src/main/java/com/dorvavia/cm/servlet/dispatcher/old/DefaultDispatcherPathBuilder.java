/*
 * Extends the content-file path builder with a second, dispatcher servlet path for URLs that
 * address chains of content ids. It also computes the default chain for one id by walking its
 * parents up to the root. Both servlet paths are configured by constructor or by init, and the
 * dispatcher-path methods throw NullPointerException while the dispatcher path is unset. Overloads
 * fill in start index 0, the configured root and null extra parameters before delegating.
 */
package com.dorvavia.cm.servlet.dispatcher.old;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

/**
 * Default implementation of a DispatcherPathBuilder.
 * 
 * Builds and parses webapp paths in the format <code>/servlet_path/[/top_content_id/.../bottom_content_id]</code>
 * (if servletPath is <code>/servlet</code> and contentId of <code>topmenu.iid.1</code> is the root contentId,
 * and contentId is <code>topmenu.iid.1.3</code>.
 * the resulting webapppath will be: <code>/servlet/topmenu.iid.1.3</code>.<br/>
 * If there is a contentId of <code>articlefolders.iid.1.4</code> for which the <code>topmenu.iid.1.3</code> is
 * its default parent, and at the same time <code>articlefolders.iid.1.4</code> is the security parent to the article
 * <code>article1.iid.1.5</code> the resulting webapp path will be:
 * <code>/servlet/topmenu.iid.1.3/articlefolders.iid.1.4/article1.iid.1.5</code>.
 *
 */
@PublicApi
public class DefaultDispatcherPathBuilder
    extends DefaultContentFilePathBuilder
    implements DispatcherPathBuilder {

    private final static String CLASS = DefaultDispatcherPathBuilder.class.getName();
    private final static Logger logger = Logger.getLogger(CLASS);

    /**
     * Held without a trailing slash; null until set by the constructor or init.
     */
    private String _dispatcherServletPath;

    /**
     * Passes null for the content-file path, the root and the dispatcher path, so both path
     * families throw until init runs.
     */
    public DefaultDispatcherPathBuilder() {
        this(null, null, null);
    }

    public DefaultDispatcherPathBuilder(String contentFileServletPath, ContentId rootContentId, String dispatcherServletPath) {
        super(contentFileServletPath, rootContentId);
        setDispatcherServletPath(dispatcherServletPath);
    }

    public void init(ServletConfig servletConfig) 
        throws ServletException
    {
        // The superclass init runs first, setting the content-file path and the root. The
        // DispatcherServletPath parameter then overwrites the dispatcher path even when absent.
        super.init(servletConfig);

        setDispatcherServletPath(servletConfig.getInitParameter("DispatcherServletPath"));
        
        logger.config(servletConfig.getServletName() + " servlet: " +
                      "DispatcherServletPath=" + getDispatcherServletPath());
    }

    private void setDispatcherServletPath(String path) {
        // Trims one trailing slash, as the content-file path setter does; null is kept.
        _dispatcherServletPath = path;
        if (_dispatcherServletPath != null && _dispatcherServletPath.endsWith("/")) {
            _dispatcherServletPath =
                _dispatcherServletPath.substring(0, _dispatcherServletPath.length()-1);
        }
    }
    
    public String getWebAppPath(ContentId[] contentIds) {
        // The (Map) cast picks the index-and-parameters overload; index 0 means the chain is used
        // from its start.
        return getWebAppPath(contentIds, 0, (Map)null);
    }

    public String getWebAppPath(ContentId[] contentIds, Map extraParameters) {
        return getWebAppPath(contentIds, 0, extraParameters);
    }


    public String getWebAppPath(ContentId[] contentIds, int index, Map extraParameters) {
        if (getDispatcherServletPath() == null) {
            throw new NullPointerException("dispatcherServletPath is null");
        }
        return getWebAppPath(getDispatcherServletPath(), contentIds, index, extraParameters);
    }

    public String getFriendlyWebAppPath(ContentId[] contentIds,
                                        PolicyCMServer cmServer) throws CMException {
        // The (Map)null cast selects this class's five-argument overload over the inherited one
        // whose last parameter is a String fileName.
        return getFriendlyWebAppPath(contentIds, 0, getRootContentId(), cmServer, (Map)null);
    }

    public String getFriendlyWebAppPath(ContentId[] contentIds,
                                        PolicyCMServer cmServer,
                                        Map extraParameters) throws CMException {
        return getFriendlyWebAppPath(contentIds, 0, getRootContentId(), cmServer, extraParameters);
    }

    public String getFriendlyWebAppPath(ContentId[] contentIds,
                                        int index,
                                        ContentId rootContentId,
                                        PolicyCMServer cmServer) throws CMException {
        return getFriendlyWebAppPath(contentIds, index, rootContentId, cmServer, (Map)null);
    }


    public String getFriendlyWebAppPath(ContentId[] contentIds,
                                        int index,
                                        ContentId rootContentId,
                                        PolicyCMServer cmServer,
                                        Map extraParameters) throws CMException {
        if (getDispatcherServletPath() == null) {
            throw new NullPointerException("dispatcherServletPath is null");
        }
        return getFriendlyWebAppPath(getDispatcherServletPath(), contentIds, index, rootContentId, cmServer, extraParameters);
    }


    protected String getDispatcherServletPath() {
        return _dispatcherServletPath;
    }

    /**
     * Example: for id A with insert parent B, and B's parent R equal to the root ignoring version,
     * the list grows [A], then [B, A]. The loop stops at R, and the root is then prepended to give
     * [R, B, A]. With no root configured, the walk runs until an id has neither parent.
     */
    public ContentId[] getDefaultContentIds(ContentId contentId, boolean forceUnversionedIds, PolicyCMServer cmServer) throws CMException {
        ArrayList idList = new ArrayList();
        ContentId rootContentId = getRootContentId();
        
        // Walk up through insert parents (falling back to security parents) until the root is reached
        while(contentId != null && (rootContentId == null || ! contentId.equalsIgnoreVersion(rootContentId))) {
            ContentRead content = cmServer.getContent(contentId);
            // Prepends the id read from the content rather than the loop variable, keeping the
            // chain ordered root-first.
            idList.add(0, getContentId(content.getContentId(), forceUnversionedIds));
            ContentId parentId = content.getContentReference("dorvavia.Parent", "insertParentId");
            // The insert parent from the "dorvavia.Parent" reference is preferred, and the
            // security parent is used only when it is absent.
            contentId = parentId == null ? content.getSecurityParentId() : parentId;
        }

        if (rootContentId != null) {
            // The root is added once after the loop, because the loop stops before adding it; a
            // null or root starting id therefore yields just the root.
            idList.add(0, getContentId(rootContentId, forceUnversionedIds));
        }
        
        return (ContentId[]) idList.toArray(new ContentId[idList.size()]);
    }

    private static ContentId getContentId(ContentId originalId, boolean forceUnversionedIds) {
        // With forceUnversionedIds set, each id is rebuilt through the ContentId copy constructor;
        // otherwise it is returned unchanged.
        return forceUnversionedIds ? new ContentId(originalId) : originalId;
    }
}
