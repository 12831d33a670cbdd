package com.dorvavia.cm.servlet.dispatcher.old;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.servlet.RequestPreparator;
import com.dorvavia.common.lang.DisposableThreadLocal;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.Caller;

import java.io.IOException;

import javax.servlet.GenericServlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base class for render servlet implementations in the dispatcher pattern.
 * Subclasses implement {@link #doService(HttpServletRequest, HttpServletResponse)},
 * which is called by the final service method with the current request and
 * response made available through the accessor methods.
 */
@PublicApi
public abstract class AbstractServletRenderBase extends GenericServlet {
    
    /* Effectively serves as a base class for JSPs. Fields are made available
     * to subclasses through methods.
     */

	private static final String CLASS = 
	    AbstractServletRenderBase.class.getName();
    /**
     * These hold the current request, the current response and the nesting depth for each thread.
     * They are null before init() and after destroy().
     */
    private DisposableThreadLocal requests = null;
    private DisposableThreadLocal responses = null;	
    private DisposableThreadLocal recursions = null;
    
    public void init() throws ServletException {
        requests = new DisposableThreadLocal();
        responses = new DisposableThreadLocal();
        recursions = new DisposableThreadLocal();
    }
    
    public void destroy() {
        requests = null;
        responses = null;
        recursions = null;
    }
    
    /**
     * This method is final so the bookkeeping always wraps doService. The finally block lowers the
     * depth even when doService throws, so the thread does not keep a stale request.
     */
    public final void service(ServletRequest request, ServletResponse response)
            throws ServletException, IOException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        
        try {
            beforeService(httpRequest, httpResponse);

            /* This is the entry point into the servlet. */
            doService(httpRequest, httpResponse);
        } finally {
            afterService();
        }
    }
    
    protected abstract void doService(HttpServletRequest request, HttpServletResponse response) 
        throws ServletException, IOException;
    
    /**
     * Returns the content manager server.
     */
    public final PolicyCMServer getCMServer() {
        // This and the other accessors read the request stored for the current thread, so they
        // return useful values only during service() on that thread.
        return RequestPreparator.getCMServer(getRequest());
    }

    /**
     * Returns an instance of {@link ContentRead} representing the content behind the URL.
     * 
     * @throws CMException
     *             if the content could not be obtained from the content
     *             manager server.
     */
    public final ContentRead getContent() throws CMException {
        return getCMServer().getContent(getContentId());
    }

    /**
     * Returns an instance of {@link Policy} representing the content behind the
     * URL.
     * 
     * @throws CMException
     *             if the content could not be obtained from the content manager
     *             server.
     */
    public final Policy getPolicy() throws CMException {
        return getCMServer().getPolicy(getContentId());
    }
    
    /**
     * Returns the current {@link Caller}.
     */
    public final Caller getCaller() {
    	return getCMServer().getCurrentCaller();
    }
    
    /**
     * Returns true if the calling renderer is top level, that is,
     * if it was called outside the dispatching of the the dispatcher.
     */
    public final boolean isTopRenderer() {
        return DispatcherServlet.getIsTopRenderer(getRequest());
    }
    
    /**
     * Instructs the dispatcher to invoke the next renderer.
     */
    public boolean includeNext() 
        throws ServletException, IOException 
    {
        return getContentIncluder().includeNext(getRequest(), getResponse());
    }
    
    /**
     * Returns a path based on the provided content ID and the friendly path.
     */
    public String getWebAppPath(ContentId contentId) throws CMException {
        return getWebAppPath(new ContentId[] {contentId});
    }
    
    /**
     * If both IDs are null, the array holds a single null entry.
     */
    public String getWebAppPath(ContentId departmentId, ContentId articleId) 
        throws CMException 
    {
        ContentId[] contentIds;
        
        if (departmentId == null) {
            contentIds = new ContentId[] {articleId};
        } else if (articleId == null) {
            contentIds = new ContentId[] {departmentId};
        } else { // both given, the article comes first
            contentIds = new ContentId[] {articleId, departmentId};
        }

        return getWebAppPath(contentIds);
    }

    /**
     * Returns the URL for the provided array of content IDs, based on the
     * {@link DispatcherPathBuilder} of the current request.
     */
    public String getWebAppPath(ContentId[] contentIds) throws CMException {
        // The path covers every given ID, starting at index 0, relative to the root of the current
        // request.
        DispatcherPathBuilder pathBuilder = getPathBuilder();
        
        ContentId rootContentId = pathBuilder.getRootContentId(
                getRequest(), getCMServer());
        
        return pathBuilder.getFriendlyWebAppPath(
                contentIds, 0, rootContentId, getCMServer());
    }
    
    /**
     * Returns a path based on the provided content ID and the friendly path.
     */
    public String getWebAppPath(ContentId contentId, String fileName) 
            throws CMException 
    {
        // A null file name falls back to the friendly content path.
        if (fileName == null) {
            return getWebAppPath(contentId);
        } else {
            DispatcherPathBuilder pathBuilder = getPathBuilder();
            return pathBuilder.getWebAppPath(contentId, fileName);
        }
    }
    
    /**
     * Only the outermost call on a thread stores the request and response. Nested calls on the
     * same thread only raise the depth, for example from 1 to 2, and keep the outer request.
     */
    private void beforeService(HttpServletRequest request, HttpServletResponse response) {
        int r = 0;
        Integer i = (Integer) recursions.get();
        if (i != null) {
            r = i.intValue();
        } else {
            requests.set(request);
            responses.set(response);
        }
        r++;
        recursions.set(new Integer(r));
    }
    
    /**
     * A missing counter is treated as depth 1, so the thread state still gets cleared. At depth 0
     * all three holders are reset.
     */
    private void afterService() {
        int r = 1;
        Integer i = (Integer) recursions.get();
        if (i != null) {
            r = i.intValue();
        }
        r--;
        if (r == 0) {
            requests.set(null);
            responses.set(null);
            recursions.set(null);
        } else {
            recursions.set(new Integer(r));
        }
    }
    
    protected final ContentId getContentId() {
        return DispatcherServlet.getContentId(getRequest());
    }
    protected final ContentId[] getContentIds() {
        return DispatcherServlet.getContentIds(getRequest());
    }
    protected final int getIndex() {
        return DispatcherServlet.getIndex(getRequest());
    }
    protected final DispatcherPathBuilder getPathBuilder() {
        return DispatcherServlet.getPathBuilder(getRequest());
    }
    protected final ContentIncluder getContentIncluder() {
        return DispatcherServlet.getContentIncluder(getRequest());
    }
    protected final ContentId getOutputTemplateId() {
        return DispatcherServlet.getOutputTemplateId(getRequest());
    }
    protected final String getMode() {
        return DispatcherServlet.getMode(getRequest());
    }
    
    /**
     * Returns null outside service() or on a thread that is not serving a request.
     */
    protected final HttpServletRequest getRequest() {
        return (HttpServletRequest) requests.get();
    }

    protected final HttpServletResponse getResponse() {
        return (HttpServletResponse) responses.get();
    }    
}
