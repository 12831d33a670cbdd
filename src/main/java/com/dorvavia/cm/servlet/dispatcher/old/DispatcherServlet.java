/*
 * Resolves the request to an array of content ids through a configurable path builder, then
 * renders one of them with an output template chosen by a configurable dispatcher logic. init
 * creates the path builder, content includer, logic and listeners from class names in servlet init
 * parameters, and falls back to default classes when one cannot be created. service stores these
 * objects, the mode and the ids as request attributes, then calls dispatch. dispatch picks the
 * next index after the current one and passes that content and its template to a content
 * dispatcher. Views read this state through the static getters and can call the public dispatch to
 * render the following id. A request that already has a current content id is wrapped, so the
 * nested pass keeps its own copies of these attributes.
 */
package com.dorvavia.cm.servlet.dispatcher.old;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.OperationNotAllowedException;
import com.dorvavia.cm.client.OutputTemplate;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.servlet.RequestPreparator;
import com.dorvavia.cm.servlet.dispatcher.ContentDispatcher;
import com.dorvavia.cm.servlet.dispatcher.SimpleContentDispatcher;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.IteratorEnumeration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.GenericServlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

/**
 * The dispatcher servlet finds the content to display based on the request URL
 * and renders it with the matching output template.
 */
@PublicApi
public class DispatcherServlet extends GenericServlet {
    private static final String CLASS = DispatcherServlet.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS);
    /**
     * The attribute names are prefixed with the class name, and all seven are listed in
     * STACKED_ATTRIBUTES, so a wrapped request holds its own value of each for its nesting level.
     */
    private static final String IDS_ATTR_NAME = CLASS + ".contentIds";
    private static final String IDX_ATTR_NAME = CLASS + ".index";
    private static final String MODE_ATTR_NAME = CLASS + ".mode";
    private static final String OT_ATTR_NAME = CLASS + ".outputTemplateId";
    private static final String PB_ATTR_NAME = CLASS + ".pathBuilder";
    private static final String INCLUDER_ATTR_NAME = CLASS + ".includer";
    private static final String TOP_ATTR_NAME = CLASS + ".top";
    /**
     * These are the names whose values WrappedRequest keeps in its own map instead of the
     * underlying request; the static block below fills the set.
     */
    private static final HashSet STACKED_ATTRIBUTES;
    /**
     * This mode is passed to the content dispatcher and to the logic, and is stored per request;
     * it is "www" unless the OutputTemplateMode init parameter is set.
     */
    private String outputTemplateMode;
    private DispatcherPathBuilder pathBuilder;
    private ContentIncluder includer;
    /**
     * init sets this to an empty array when no DispatcherListeners parameter is given, so service
     * can loop over it without a null check.
     */
    private DispatcherListener[] listeners;
    private DispatcherLogic logic;
    private ContentDispatcher newDispatcher;
    static {
        STACKED_ATTRIBUTES = new HashSet();
        STACKED_ATTRIBUTES.add(IDS_ATTR_NAME);
        STACKED_ATTRIBUTES.add(IDX_ATTR_NAME);
        STACKED_ATTRIBUTES.add(MODE_ATTR_NAME);
        STACKED_ATTRIBUTES.add(OT_ATTR_NAME);
        STACKED_ATTRIBUTES.add(PB_ATTR_NAME);
        STACKED_ATTRIBUTES.add(INCLUDER_ATTR_NAME);
        STACKED_ATTRIBUTES.add(TOP_ATTR_NAME);
    }

    public DispatcherServlet() {
    }

    /*
     * (non-Javadoc)
     * @see javax.servlet.GenericServlet#init()
     */
    public void init() throws ServletException {
        outputTemplateMode = getServletConfig().getInitParameter(
                "OutputTemplateMode");
        if (outputTemplateMode == null) {
            outputTemplateMode = "www";
        }
        // The instance initializer of this anonymous subclass calls init with the mode, so the
        // dispatcher is ready once it is built; this relies on outputTemplateMode having been set
        // above.
        newDispatcher = new SimpleContentDispatcher() {
             {
                init(DispatcherServlet.this.outputTemplateMode);
            }
        };
        String pathBuilderStr = getServletConfig().getInitParameter(
                "PathBuilder");
        if (pathBuilderStr == null)
            pathBuilderStr = DefaultDispatcherPathBuilder.class.getName();
        try {
            // The class is loaded through the thread context class loader. Any failure, such as an
            // unknown class, a class of the wrong type or one with no usable no-arg constructor,
            // is logged and the default builder is used instead, so bad configuration does not
            // stop init.
            Class clazz = Class.forName(pathBuilderStr, true, Thread
                    .currentThread().getContextClassLoader());
            pathBuilder = (DispatcherPathBuilder) clazz.newInstance();
        } catch (Exception e) {
            logger.logp(Level.SEVERE, CLASS, "init",
                    "Failed to instantiate a DispatcherPathBuilder", e);
            pathBuilder = new DefaultDispatcherPathBuilder();
        }
        // init runs on whichever builder was chosen, including the fallback. It has to come before
        // logic.init, which receives this builder.
        pathBuilder.init(getServletConfig());
        String includerStr = getServletConfig().getInitParameter(
                "ContentIncluder");
        if (includerStr == null)
            includerStr = DefaultContentIncluder.class.getName();
        try {
            Class clazz = Class.forName(includerStr, true, Thread
                    .currentThread().getContextClassLoader());
            includer = (ContentIncluder) clazz.newInstance();
        } catch (Exception e) {
            logger.logp(Level.SEVERE, CLASS, "init",
                    "Failed to instantiate a ContentIncluder", e);
            includer = new DefaultContentIncluder();
        }
        // The includer is handed this servlet instance itself.
        includer.init(this);
        String logicStr = getServletConfig().getInitParameter("DispatcherLogic");
        if (logicStr == null)
            logicStr = DefaultDispatcherLogic.class.getName();
        try {
            Class clazz = Class.forName(
                    logicStr,
                    true,
                    Thread.currentThread().getContextClassLoader());
            logic = (DispatcherLogic) clazz.newInstance();
        } catch (Exception e) {
            logger.logp(Level.SEVERE, CLASS, "init",
                    "Failed to instantiate a DispatcherLogic", e);
            logic = new DefaultDispatcherLogic();
        }
        logic.init(pathBuilder, outputTemplateMode);
        // Init listeners
        String dispatcherListenersStr = getServletConfig().getInitParameter(
                "DispatcherListeners");
        if (dispatcherListenersStr != null) {
            // Both comma and space act as delimiters, so "a.B, c.D" gives two class names. A name
            // that fails to load or instantiate is logged and skipped, so the array can be shorter
            // than the configured list.
            StringTokenizer tokenizer = new StringTokenizer(
                    dispatcherListenersStr, ", ");
            ArrayList listenersList = new ArrayList();
            while (tokenizer.hasMoreTokens()) {
                try {
                    Class clazz = Class.forName(
                            tokenizer.nextToken(),
                            true,
                            Thread.currentThread().getContextClassLoader());
                    DispatcherListener l = (DispatcherListener) clazz
                            .newInstance();
                    listenersList.add(l);
                } catch (Exception e) {
                    logger.logp(Level.SEVERE, CLASS, "init",
                            "Failed to instantiate a DispatcherListener", e);
                }
            }
            listeners = new DispatcherListener[listenersList.size()];
            listeners = (DispatcherListener[]) listenersList
                    .toArray(listeners);
        }
        else {
            listeners = new DispatcherListener[0];
        }
        logger.config(getServletConfig().getServletName()
                + " servlet: OutputTemplateMode=" + outputTemplateMode);
        logger.config(getServletConfig().getServletName()
                + " servlet: PathBuilder=" + pathBuilder.getClass().getName());
        logger.config(getServletConfig().getServletName()
                + " servlet: ContentIncluder=" + includer.getClass().getName());
        logger.config(getServletConfig().getServletName()
                + " servlet: DispatcherLogic=" + logic.getClass().getName());
        for (int i = 0; i < listeners.length; i++)
            logger.config(getServletConfig().getServletName()
                    + " servlet: DispatcherListener[" + i + "]="
                    + listeners[i].getClass().getName());
    }

    /*
     * (non-Javadoc)
     * @see javax.servlet.Servlet#service(javax.servlet.ServletRequest,
     *      javax.servlet.ServletResponse)
     */
    public void service(ServletRequest request, ServletResponse response)
            throws ServletException, IOException {
        // The request is wrapped before anything is stored. A nested call therefore writes its
        // mode, ids, index and flags into the wrapper and leaves the outer dispatch's values as
        // they were.
        HttpServletRequest httpRequest = wrapRequestIfNecessary((HttpServletRequest) request);
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        PolicyCMServer cmServer = RequestPreparator.getCMServer(httpRequest);
        // Without the CM server that RequestPreparator puts on the request, the servlet reports
        // itself unavailable instead of answering 404.
        if (cmServer == null)
            throw new UnavailableException(
                    "No CMServer found in request (no RequestPreparator earlier in filter chain?)");
        if (logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, CLASS, "service", "Request data",
                    new Object[] { httpRequest.getContextPath(),
                            httpRequest.getAttribute("javax.servlet.include.context_path"),
                            httpRequest.getServletPath(),
                            httpRequest.getAttribute("javax.servlet.include.servlet_path"),
                            httpRequest.getPathInfo(),
                            httpRequest.getAttribute("javax.servlet.include.path_info"),
                            httpRequest.getQueryString(),
                            httpRequest.getAttribute("javax.servlet.include.query_string"),
                            cmServer.getCurrentCaller() });
        }
        // Save mode, DispatcherPathBuilder and ContentIncluder in request
        // attributes
        httpRequest.setAttribute(MODE_ATTR_NAME, outputTemplateMode);
        // These are stored on each request so that views and the static getters can reach them
        // without a reference to the servlet.
        httpRequest.setAttribute(PB_ATTR_NAME, pathBuilder);
        httpRequest.setAttribute(INCLUDER_ATTR_NAME, includer);
        try {
            // A null result means the URL matched no content and gives 404. The ids are stored
            // before dispatch because views read them back through getContentIds.
            ContentId[] ids = pathBuilder.getContentIds(httpRequest, cmServer);
            if (ids == null)
                handleNotFound(httpRequest, httpResponse);
            else {
                httpRequest.setAttribute(IDS_ATTR_NAME, ids);
                // Listeners run only after a successful render. A false result, meaning the logic
                // found no index or the render returned a negative value, gives 404.
                if (dispatch(httpRequest, httpResponse, ids, cmServer)) {
                    // Notify listeners
                    for (int i = 0; i < listeners.length; i++)
                        listeners[i].notify(httpRequest, httpResponse);
                } else {
                    handleNotFound(httpRequest, httpResponse);
                }
            }
        } catch (OperationNotAllowedException noe) {
            // Authorization failures are caught before the general CMException branch and answered
            // with 403. Other CM errors are logged and answered with 404.
            logger.logp(Level.WARNING, CLASS, "service",
                    "Operation not allowed: " + noe.getMessage());
            handleNotAllowed(httpRequest, httpResponse);
        } catch (CMException e) {
            logger.logp(Level.WARNING, CLASS, "service",
                    "Exception when handling request", e);
            handleNotFound(httpRequest, httpResponse);
        }
    }

    /**
     * Dispatches to the next content of the request's content ids, using the
     * content ids and CM server stored in the request.
     * 
     * @throws ServletException
     */
    public boolean dispatch(HttpServletRequest request,
            HttpServletResponse response) throws CMException, ServletException,
            IOException {
        // This reads back the ids that service stored and the CM server from RequestPreparator, so
        // it only has ids to work with inside a request that service is already handling.
        return dispatch(request, response, getContentIds(request),
                RequestPreparator.getCMServer(request));
    }

    /**
     * Dispatch content
     * 
     * @throws IOException
     * @throws ServletException
     */
    protected boolean dispatch(HttpServletRequest request,
            HttpServletResponse response, ContentId[] contentIds,
            PolicyCMServer cmServer) throws CMException, ServletException,
            IOException {
        // The three attributes this method overwrites are saved, so the finally block can restore
        // them after the render. A view that calls dispatch again then sees its own index and
        // template afterwards.
        Object oldTopAttrValue = request.getAttribute(TOP_ATTR_NAME);
        Object oldIdxAttrValue = request.getAttribute(IDX_ATTR_NAME);
        Object oldOtAttrValue = request.getAttribute(OT_ATTR_NAME);
        try {
            // A request with no top flag is the outermost render and gets TRUE. Any nested call
            // gets FALSE, including one on a wrapped request, where the flag was preset to FALSE.
            request.setAttribute(TOP_ATTR_NAME,
                    oldTopAttrValue == null ? Boolean.TRUE : Boolean.FALSE);
            // Use the dispatcher logic to find the next view to render
            int startIndex = getIndex(request) + 1;
            int index = logic.getNextIndexToRender(contentIds, startIndex,
                    cmServer);
            // A negative index means the logic found nothing to render; the method returns false,
            // and service treats that as not found.
            if (index >= 0) {
                // Save index and output template id in request attributes
                OutputTemplate ot = logic.getOutputTemplateForIndex(contentIds,
                        index, cmServer);
                // If we need to use the same content two times in a row we
                // just assume that it's a multi-ot view...
                if (ot.getContentId().equalsIgnoreVersion(contentIds[index])
                        && (index + 1) < contentIds.length)
                    index++;
                // These are set before rendering so the view can read its index and template
                // through getIndex and getOutputTemplateId.
                request.setAttribute(IDX_ATTR_NAME, new Integer(index));
                request.setAttribute(OT_ATTR_NAME, ot.getContentId());
                // Now dispatch request to new view
                return newDispatcher.directRender(
                        new ContentId[] { contentIds[index] }, outputTemplateMode,
                        ot, request, response) >= 0;
            } else
                return false;
        } finally {
            // Only earlier values that were non-null are put back. When an attribute was absent
            // before, the value written during this call stays on the request.
            if (oldTopAttrValue != null)
                request.setAttribute(TOP_ATTR_NAME, oldTopAttrValue);
            if (oldIdxAttrValue != null)
                request.setAttribute(IDX_ATTR_NAME, oldIdxAttrValue);
            if (oldOtAttrValue != null)
                request.setAttribute(OT_ATTR_NAME, oldOtAttrValue);
        }
    }

    /**
     * Called when authorization fails, default implementation is to return 403.
     * 
     * @throws IOException
     * @throws ServletException
     */
    protected void handleNotAllowed(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        // sendError on a committed response throws IllegalStateException, so once output has
        // started nothing is sent and the status already written stands.
        if (!response.isCommitted())
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
    }

    /**
     * Called when no content is found, default implementation is to return 404.
     * 
     * @throws IOException
     * @throws ServletException
     */
    protected void handleNotFound(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        if (!response.isCommitted())
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
    }

    /**
     * A current content id exists only when ids and an index are both set, which is the case
     * inside an earlier dispatch; only then is the request wrapped.
     */
    protected HttpServletRequest wrapRequestIfNecessary(HttpServletRequest request) {
        if (getContentId(request) == null)
            return request;
        else {
            // The wrapper starts with an empty attribute map. Inside it, getIndex gives -1 and
            // getContentIds gives null until service stores new values.
            HttpServletRequest wrappedRequest = new WrappedRequest(request,
                    STACKED_ATTRIBUTES);
            // This is preset to FALSE so that the nested dispatch records itself as not top rather
            // than as the outermost render.
            wrappedRequest.setAttribute(TOP_ATTR_NAME, Boolean.FALSE);
            return wrappedRequest;
        }
    }

    /**
     * Returns the array of {@link ContentId}s that was found when resolving the
     * request URL to content. Returns <code>null</code> if no {@link ContentId}
     * s were found.
     */
    public static ContentId[] getContentIds(HttpServletRequest request) {
        return (ContentId[]) request.getAttribute(IDS_ATTR_NAME);
    }

    /**
     * Returns the dispatcher index.
     * 
     * @return the dispatcher index or -1 if the servlet is not inside a
     *         dispatcher servlet.
     */
    public static int getIndex(HttpServletRequest request) {
        Integer index = (Integer) request.getAttribute(IDX_ATTR_NAME);
        if (index != null)
            return index.intValue();
        else
            return -1;
    }

    /**
     * Returns the {@link ContentId} at the current dispatcher index. Returns
     * <code>null</code> if no {@link ContentId}s were found or no index is set.
     */
    public static ContentId getContentId(HttpServletRequest request) {
        ContentId[] ids = DispatcherServlet.getContentIds(request);
        if (ids == null)
            return null;
        int idx = DispatcherServlet.getIndex(request);
        // A current id needs both the ids and a non-negative index; the stored index is used as it
        // is.
        if (idx >= 0)
            return ids[idx];
        else
            return null;
    }

    /**
     * Returns the mode that is currently being used to find the appropriate
     * {@link OutputTemplate}s for the content.
     */
    public static String getMode(HttpServletRequest request) {
        return (String) request.getAttribute(MODE_ATTR_NAME);
    }

    /**
     * The content id of the current output template being used, or
     * <code>null</code> if none is set in the request.
     */
    public static ContentId getOutputTemplateId(HttpServletRequest request) {
        return (ContentId) request.getAttribute(OT_ATTR_NAME);
    }

    /**
     * Returns the DispatcherPathBuilder used with this servlet.
     */
    public static DispatcherPathBuilder getPathBuilder(
            HttpServletRequest request) {
        return (DispatcherPathBuilder) request.getAttribute(PB_ATTR_NAME);
    }

    /**
     * Returns the ContentIncluder to use with the servlet for including content
     * views.
     */
    public static ContentIncluder getContentIncluder(
            HttpServletRequest request) {
        return (ContentIncluder) request.getAttribute(INCLUDER_ATTR_NAME);
    }

    /**
     * A missing flag counts as top, so code outside any dispatch sees true.
     */
    public static boolean getIsTopRenderer(HttpServletRequest request) {
        Boolean isTopRenderer = (Boolean) request
                .getAttribute(TOP_ATTR_NAME);
        if (isTopRenderer != null)
            return isTopRenderer.booleanValue();
        else
            return true;
    }

    /**
     * Keeps the attributes named in stackedAttrNames in its own map, where they hide the wrapped
     * request's values for this nesting level; all other names pass through to the wrapped
     * request.
     */
    protected static class WrappedRequest extends HttpServletRequestWrapper {
        private final Set stackedAttrNames;
        private HashMap stackedAttrs;
        public WrappedRequest(HttpServletRequest request, Set stackedAttrNames) {
            super(request);
            this.stackedAttrNames = stackedAttrNames;
            stackedAttrs = new HashMap();
        }

        /*
         * (non-Javadoc)
         * @see javax.servlet.ServletRequestWrapper#getAttribute(java.lang.String)
         */
        public Object getAttribute(String name) {
            // A stacked name never falls through to the wrapped request, even when it is absent
            // here. In that case the outer value stays hidden and null is returned.
            if (stackedAttrNames.contains(name)) {
                return stackedAttrs.get(name);
            } else
                return getRequest().getAttribute(name);
        }

        /*
         * (non-Javadoc)
         * @see javax.servlet.ServletRequestWrapper#getAttributeNames()
         */
        public Enumeration getAttributeNames() {
            // The result is the underlying names minus every stacked name, plus the stacked names
            // set on this wrapper, so outer values of stacked attributes are not listed.
            HashSet set = new HashSet();
            Enumeration enumeration = getRequest().getAttributeNames();
            while (enumeration.hasMoreElements())
                set.add(enumeration.nextElement());
            set.removeAll(stackedAttrNames);
            set.addAll(stackedAttrs.keySet());
            return new IteratorEnumeration(set.iterator());
        }

        /*
         * (non-Javadoc)
         * @see javax.servlet.ServletRequestWrapper#setAttribute(java.lang.String,
         *      java.lang.Object)
         */
        public void setAttribute(String name, Object o) {
            if (stackedAttrNames.contains(name)) {
                // Writes to stacked names never reach the wrapped request, which is what keeps the
                // outer dispatch state intact.
                stackedAttrs.put(name, o);
            } else
                getRequest().setAttribute(name, o);
        }

        /*
         * (non-Javadoc)
         * @see javax.servlet.ServletRequestWrapper#removeAttribute(java.lang.String)
         */
        public void removeAttribute(String name) {
            if (stackedAttrNames.contains(name)) {
                stackedAttrs.remove(name);
            } else
                getRequest().removeAttribute(name);
        }
    }
}
