package com.dorvavia.cm.servlet.dispatcher;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.path.ContentPathTranslator;
import com.dorvavia.cm.path.PathTranslationException;
import com.dorvavia.cm.path.impl.ServletContentPathTranslator;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.servlet.RequestPreparator;
import com.dorvavia.cm.servlet.ServletUtil;
import com.dorvavia.cm.util.SiteUtil;
import com.dorvavia.common.lang.StringUtil;
import com.dorvavia.html.CharConv;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.servlet.GenericAccessFilter;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Dispatches a request to a {@link ContentDispatcher}, which then renders it.
 * <p/>
 * Can also be configured as a filter in which case a request that
 * cannot be rendered will not be rejected with an error code, but
 * continue down the filter chain. The DispatcherPreparator must be
 * configured so that a path translator and a dispatcher are available
 * in the request.
 * <p/>
 * The configuration parameters that can be set in web.xml are:
 * <dl>
 * <dt>defaultPath</dt>
 * <dd>The path to use in case the request does not specify one. If this is
 * configured it will be used over the root content id, if set.</dd>
 * <dt>handleTranslationException</dt>
 * <dd>If true, a {@link com.dorvavia.cm.path.PathTranslationException PathTranslationException} which occurs in path
 * translation will cause a rendering of only the valid part of the path. For
 * example, if translation of path <tt></tt><i>/foo/bar</i><tt></tt> is trying
 * to translate <tt></tt><i>/bar</i><tt></tt> to a content id but this fails,
 * the translation of the path will stop and only a rendering of the path
 * corresponding to <tt></tt><i>/foo</i><tt></tt> will occur. If false, a 404
 * will be returned by the servlet if a path translation error occurs.
 * <dt>siteConfigCacheTimeout</dt>
 * <dd>You can specify in milliseconds how long the configuration variables for
 * a site (default path) will be cached by the servlet. Per-site configuration
 * is read from the site content. If not specified, defaults to five minutes.</dd>
 */

@PublicApi
public class DispatcherServlet extends HttpServlet implements Filter {
    private static final String CLASS = DispatcherServlet.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS);

    /**
     * Init-param name. When true, not-found cases answer with a plain 404 instead of throwing
     * NotFoundServletException.
     */
    private static final String HIDE_SERVLET_EXCEPTIONS  = "hideServletExceptions";
    
    public static String DEFAULT_PATH = "defaultPath";
    public static String HANDLE_TRANSLATION_EXCEPTION = "handleTranslationException";
    public static String SITE_CONFIG_CACHE_TIMEOUT = "siteConfigCacheTimeout";

    /** Used as a request attribute to indicate if this was dispatched from a filter or a servlet. 
     * Not be used by client code.               
     * */
    protected static String DISPATCHED_FROM_FILTER_ATTR = CLASS + ".dispatchedFromFilter";
    
    /**
     * Counts dispatches past the status check, so getstatus requests are not counted.
     */
    public static long executionCounter = 0;
    
    public static String ALLOW_GET_STATUS = "allowGetStatus";
    /**
     * Static, so it is shared by every instance in the class loader, and whichever init runs last
     * decides it.
     */
    public static boolean allowGetStatus = true;

    /**
     * Used for requests without a site content id. Its defaultPath is also the last fallback in
     * getDefaultContentPath.
     */
    protected DispatcherServletConfig defaultConfig;
    /**
     * Maps a site content id to its DispatcherServletConfig. Entries are replaced on refresh and
     * never removed.
     */
    protected HashMap configCache;
    /**
     * Milliseconds. The default of 300000 is five minutes.
     */
    protected long configCacheTimeout;
    protected String name;

    /**
     * Read by throwNotFoundException: true sends a 404, false throws.
     */
    protected boolean hideServletExceptions;
    
    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);

        name = config.getServletName();

        // handleTranslationException defaults to true when the param is absent or unparsable.
        String hardTimeoutStr = config.getInitParameter(SITE_CONFIG_CACHE_TIMEOUT);
        String defaultPath = config.getInitParameter(DEFAULT_PATH);
        boolean handleTranslationException = StringUtil.toBool(config.getInitParameter(HANDLE_TRANSLATION_EXCEPTION), true);

        config(hardTimeoutStr, defaultPath, handleTranslationException);

        allowGetStatus = StringUtil.toBool(config.getInitParameter(ALLOW_GET_STATUS), true);
        hideServletExceptions = StringUtil.toBool(config.getInitParameter(HIDE_SERVLET_EXCEPTIONS), false);
        
        logger.config("DispatcherServlet '" + name + "' configured as servlet");
    }

    /**
     * Filter counterpart of the servlet init. It reads the same params, but there is no super.init
     * call because the Filter interface has no base implementation here.
     */
    public void init(FilterConfig config) throws ServletException {
        name = config.getFilterName();

        String configCacheTimeoutStr = config.getInitParameter(SITE_CONFIG_CACHE_TIMEOUT);
        String defaultPath = config.getInitParameter(DEFAULT_PATH);
        boolean handleTranslationException = StringUtil.toBool(config.getInitParameter(HANDLE_TRANSLATION_EXCEPTION), true);

        config(configCacheTimeoutStr, defaultPath, handleTranslationException);

        allowGetStatus = StringUtil.toBool(config.getInitParameter(ALLOW_GET_STATUS), true);
        hideServletExceptions = StringUtil.toBool(config.getInitParameter(HIDE_SERVLET_EXCEPTIONS), false);
        
        logger.config("DispatcherServlet '" + name + "' configured as filter");
    }

    /**
     * Both init methods call this, so a second init discards all cached site configs. Example:
     * "60000" gives a one-minute cache, while "abc" keeps 300000 and logs a warning.
     */
    protected void config(String configCacheTimeoutStr, String defaultPath, boolean handleTranslationException) {
        configCache = new HashMap();
        configCacheTimeout = 300000;

        if (configCacheTimeoutStr != null) {
            try {
                configCacheTimeout = Long.parseLong(configCacheTimeoutStr);
            } catch (NumberFormatException nfe) {
                logger.warning(name + ": Invalid " + SITE_CONFIG_CACHE_TIMEOUT + ": " + configCacheTimeoutStr + ", defaulting" +
                        " to " + configCacheTimeout);
            }
        }
        logger.config(name + ": Site settings will be cached at least " + configCacheTimeout + " milliseconds");

        // Created through getNewConfig, so an override of that factory also shapes the default
        // config.
        defaultConfig = getNewConfig();
        defaultConfig.defaultPath = defaultPath;
        defaultConfig.handleTranslationException = handleTranslationException;
    }


    @Override
    public void service(HttpServletRequest req, HttpServletResponse response)
            throws ServletException, IOException {

        // not filter
        dispatch(req, response, false);
    }

    public void doFilter(ServletRequest req, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // Requests marked as ignored by RequestPreparator skip dispatching and go straight down
        // the chain.
        if (RequestPreparator.getIgnoreRequest(req))
        {
        	chain.doFilter(req, response);
        	return;
        }

        // is filter
        if (!dispatch((HttpServletRequest) req, (HttpServletResponse) response, true)) {
            // The chain continues only when dispatch reports that nothing was rendered.
            chain.doFilter(req, response);
        }
    }


    /**
     * Do the bulk of the servlet's work in this method.
     *
     * @param req      Request.
     * @param response Response.
     * @param isFilter True if running from a filter, otherwise false.
     * @return True if the request was rendered, false otherwise.
     */
    protected boolean dispatch(HttpServletRequest req, HttpServletResponse response, boolean isFilter)
            throws IOException, ServletException {

        try {

            String showStatus = req.getParameter("getstatus");

            // A status request is always answered here and returns true, so a filter never passes
            // it down the chain.
            if ("true".equals(showStatus)) {

                Runtime runtime = Runtime.getRuntime();

                String body =
                        "executionCounter=" +  executionCounter + ";\n" +
                        "freeMem=" +  runtime.freeMemory() + ";\n" +
                        "totalMem=" +  runtime.totalMemory() + ";\n" +
                        "maxMemory=" +  runtime.maxMemory() + ";";

                // Even when disabled, the request still gets a reply, but the figures are replaced
                // by a notice.
                if (!allowGetStatus) {
                    body = "# Get status is disabled.";
                }

                response.setContentType("text/html;");
                // The body holds only ASCII digits and letters, so its char count matches the
                // bytes written.
                response.setContentLength(body.length());

                PrintWriter writer = response.getWriter();

                writer.print(body);
                writer.flush();

                return true;
            }

            executionCounter++;

            DispatcherServletConfig currentConfig = null;

            ContentId siteContentId = RequestPreparator.getSiteContentId(req);
            
            // Throws ServletException when the site configuration cannot be read.
            currentConfig = getConfiguredConfig(siteContentId, RequestPreparator.getCMServer(req));

            ContentPathTranslator pt = DispatcherPreparator.getPathTranslator(req);

            // Reaching this point requires DispatcherPreparator to have run earlier in the same
            // request.
            if (pt == null) {
                throw new ServletException("No ContentPathTranslator found in request. " +
                        "Is the DispatcherPreparator configured in the current web.xml?");
            }

            ContentId[] contentPath = null;

            try {
                // Get all content ids from path.
                String pInfo = getInclusionPathInfo(req, isFilter);
                // A null pInfo leaves contentPath null, which falls through to the default path
                // below.
                if (pInfo != null) {
                    // This translator type also gets the request for its translation.
                    if (pt instanceof ServletContentPathTranslator) {
                        contentPath = ((ServletContentPathTranslator) pt).getContentIds(pInfo, req);
                    }
                    else {
                        contentPath = pt.getContentIds(pInfo);
                    }
                }

                if (contentPath == null || contentPath.length == 0) {
                    // There was no correct path. If a default path or root content was set in config, that is used.
                    contentPath = getDefaultContentPath(currentConfig, pt);
                } else {
                    // Redirect is only considered for a path actually translated from the request,
                    // never for a default path.
                    boolean wasRedirected = shouldRedirect(contentPath, req, response);

                    if (wasRedirected) {
                    	// A redirect counts as not rendered, so a filter continues the chain.
                    	return false;
                    }
                }

            } catch (PathTranslationException pte) {
                // Example: translating /foo/bar fails at bar, so pte carries [foo] and only foo is
                // rendered.
                if (currentConfig.handleTranslationException) {
                    contentPath = pte.getContentIds();

                    if (contentPath != null && contentPath.length > 0) {
                        logger.log(Level.FINE, "PathTranslationException handled while dispatching, using path translated " +
                                "so far", pte);
                    } else {
                        // Only the servlet falls back to the default path. A filter never renders
                        // a default.
                        if (!isFilter) {
                            logger.log(Level.FINE, "PathTranslationException handled while dispatching, using root content or default path", pte);
                            contentPath = getDefaultContentPath(currentConfig, pt);
                        } else {
                            // There was no correct path and we're running from a filter. We will never render
                            // a default path so we simply return false.
                            logger.log(Level.FINE, "PathTranslationException handled while dispatching as a filter, " +
                                    "letting the request through to next in chain.", pte);

                            return false;
                        }
                    }
                } else {
                    if (isFilter) {
                        // We don't handle this exception and we're running as a filter, so we just let this
                        // request through to the next filter in the chain.
                        return false;
                    } else {
                        throwNotFoundException(response, "Path translation error: " + pte);
                        return false;
                    }
                }
            }

            // The default path can also come back null or empty.
            if (contentPath == null || contentPath.length == 0) {
                if (isFilter) {
                    return false;
                } else {
                    throwNotFoundException(response, "No content path found");
                    return false;
                }
            }

            // Example: [site, section, article] becomes [section, article]. Just [site] becomes
            // empty and falls back to the default path, which may be null.
            if (RequestPreparator.getSiteContentId(req) != null) {
                // if the first element in the path is the site content id, we must remove it since we are dispatching to the site
                // itself.
                if (contentPath.length > 0 && contentPath[0].equalsIgnoreVersion(RequestPreparator.getSiteContentId(req))) {
                    ContentId[] newIds = new ContentId[contentPath.length - 1];

                    for (int i = 1; i < contentPath.length; i++) {
                        newIds[i - 1] = contentPath[i];
                    }

                    contentPath = newIds;

                    // if there is no path left, we use the default one.
                    if (contentPath == null || contentPath.length == 0) {
                        contentPath = getDefaultContentPath(currentConfig, pt);
                    }
                }
            }

            // Resolved after the path, so the not-found cases above respond even without a
            // dispatcher.
            ContentDispatcher dispatcher = DispatcherPreparator.getDispatcher(req);
            if (dispatcher == null) {
                throw new ServletException("No dispatcher found");
            }

            // The path pointed to the site itself and neither a default path nor a root content id
            // is available, so there is nothing to render.
            if (contentPath == null) {
                throwNotFoundException(response, "No content path to render");
                return false;
            }

            // Set before rendering so templates can read it back through getDispatchedFromFilter.
            req.setAttribute(DISPATCHED_FROM_FILTER_ATTR, new Boolean(isFilter));

            logger.log(Level.FINE, "Rendering dispatcher for path", new Object[] {dispatcher, contentPath});
            
            // send the content id array to the dispatcher for rendering.
            if (dispatcher.render(contentPath, req, response) < 0) {
                // A negative render result means nothing was rendered. The catch below turns it
                // into a not-found response named after the last path element.
                throw new NotFoundException("Failed to render " +
                                            contentPath[contentPath.length - 1].getContentIdString());
            }

            return true;
        } catch (CMException cme) {
            // Any CM failure during dispatch is reported to the client as not found.
            logger.log(Level.WARNING, "Exception while dispatching!", cme);

            throwNotFoundException(response, "CM error");
            return false;
        } catch (NotFoundException nfe) {
            // The stack trace is logged only at FINE. Otherwise a single info line is written.
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Exception while dispatching!", nfe);
            }
            else {
                logger.info("Could not dispatch: " + nfe.getMessage());
            }

            throwNotFoundException(response, "Content not found");
            return false;
        }
    }

    /**
     * Given the path implied by the request, determine if we should redirect. The default implementation does
     * nothing and returns false. If true is returned, the request is not rendered.
     *
     * @throws com.dorvavia.cm.client.CMException
     */
    protected boolean shouldRedirect(ContentId[] contentPath, HttpServletRequest req, HttpServletResponse response)
            throws CMException {
      // Override point. Returning true makes dispatch return false without rendering.
      return false;
    }

    /**
     * With hideServletExceptions off, the exception propagates out of doFilter as well, so the
     * chain is not continued.
     */
    protected void throwNotFoundException(HttpServletResponse response, String message) throws IOException,
            ServletException {
        if (!hideServletExceptions) {
            throw new NotFoundServletException(message);
        }
        response.sendError(HttpServletResponse.SC_NOT_FOUND, message);
    }

    /**
     * Check if the config has a the defaultPath specified. If that is not present, the root content id is used.
     * If that is not present either, the default path of the default config is used. If none of these is
     * present, null is returned.
     */
    protected ContentId[] getDefaultContentPath(DispatcherServletConfig config, ContentPathTranslator pt)
            throws CMException {

        // If the default path is configured, we use that.
        if (config.defaultPath != null) {
            return pt.getContentIds(config.defaultPath);
        } else {
            // second option is the root content id.
            if (config.rootContentId != null) {
                // The root content becomes a one-element path.
                return new ContentId[]{config.rootContentId};
            } else if (defaultConfig.defaultPath != null) {
                // third try the default default config
                return pt.getContentIds(defaultConfig.defaultPath);
            } else {
                // we give up.
                logger.warning("No root content id and no default path specified");

                // Callers must handle null. dispatch turns it into a not-found response.
                return null;
            }
        }
    }

    /**
     * If this is true, the the request is rendered through the filter and we
     * may want to continue down the chain, if there is nothing to render.
     */
    public static boolean getDispatchedFromFilter(ServletRequest request) {
        Boolean bool = (Boolean) request.getAttribute(DISPATCHED_FROM_FILTER_ATTR);

        // An absent attribute, as on requests that never passed through dispatch, reads as false.
        if (bool == null) {
            return false;
        } else {
            return bool.booleanValue();
        }
    }


    /**
     * Extracts the requested path from the request and strips the site alias path,
     * or else the site content id path, from its start.
     */

    protected String getInclusionPathInfo(HttpServletRequest req, boolean isFilter) throws IOException {
        String siteAliasPath = RequestPreparator.getSiteAliasPath(req);
        String siteIdPath = RequestPreparator.getSiteContentIdPath(req);

        String path = null;

        path = getRequestPath(req, isFilter);


        // The alias path wins, and the site id path is only used when there is no alias. Example:
        // alias "/news" with path "/news/sport" gives "/sport". A path without the prefix is
        // returned unchanged.
        if (siteAliasPath != null) {
            if (path != null && path.startsWith(siteAliasPath)) {
                path = path.substring(siteAliasPath.length());
            }
        } else if (siteIdPath != null) {
            if (path != null && path.startsWith(siteIdPath)) {
                path = path.substring(siteIdPath.length());
            }
        }

        return path;

    }

    /**
     * Returns the original request path requested.
     * If this is a filter, the path provided by the {@link GenericAccessFilter#getRequestedPath} method is used
     * instead of <code>HttpServletRequest.getPathInfo()</code>.
     */
    private String getRequestPath(HttpServletRequest req, boolean isFilter) {
        String path;
        // The container sets the javax.servlet.include attributes on included requests. Reading
        // them makes the included path be translated rather than the outer request's.
        if (req.getAttribute("javax.servlet.include.servlet_path") != null) {
            // The request was included; the included path info is available as a request attribute.
            path = (String) req.getAttribute("javax.servlet.include.path_info");
        } else {
            if (isFilter) {
                path = GenericAccessFilter.getRequestedPath(req);
            } else {
                path = req.getPathInfo();
            }
        }
        return path;
    }

    /**
     * @throws ServletException if there is a problem configuring
     *                          this dispatcher servlet.
     */
    protected DispatcherServletConfig getConfiguredConfig(ContentId siteId, PolicyCMServer cmServer) throws ServletException {
        // Requests without a site always use defaultConfig, which is never refreshed.
        if (siteId == null) {
            return defaultConfig;
        }

        DispatcherServletConfig config;
        synchronized (configCache) {
            config = (DispatcherServletConfig) configCache.get(siteId);
        }

        // On a miss, the lookup is repeated under the lock so a config built meanwhile by another
        // thread is reused.
        if (config == null) {
            synchronized (configCache) {
                config = (DispatcherServletConfig) configCache.get(siteId);
                if (config == null) {
                    config = getNewConfig();
                    config.siteContentId = siteId;
                    configureConfig(config, cmServer);
                    configCache.put(siteId, config);
                }
                return config;
            }
        } else {
            // Example: with time 1000 and timeout 300000, a refresh check is due once the clock
            // passes 301000.
            if (config.time + configCacheTimeout < System.currentTimeMillis()) {
                // It was time to check if there was a new version
                // available. But no other thread must do this in
                // parallel.

                synchronized (config) {
                    if (config.time + configCacheTimeout >= System.currentTimeMillis()) {
                        return config;
                    }

                    // Bumping the time before the version check makes concurrent callers see the
                    // config as fresh and return it, so only one thread checks.
                    config.time = System.currentTimeMillis();
                }

                try {
                    VersionedContentId versionedId = config.siteContentId.getLatestCommittedVersionId();
                    versionedId = cmServer.translateSymbolicContentId(versionedId);

                    // A siteContentId that is not a VersionedContentId always leads to a rebuild.
                    if (config.siteContentId instanceof VersionedContentId &&
                            ((VersionedContentId) config.siteContentId).getVersion() >= versionedId.getVersion()) {
                        logger.fine(name + ": Configuration for site " + siteId + " is still valid, updating time in config" +
                                " object");
                        config.time = System.currentTimeMillis();
                    } else {
                        logger
                                .logp(
                                        Level.CONFIG,
                                        CLASS,
                                        "getConfiguredConfig",
                                        name
                                                + ": Configuration timed out and newer version found for site "
                                                + siteId);

                        DispatcherServletConfig newConfig = getNewConfig();
                        newConfig.siteContentId = siteId;
                        configureConfig(newConfig, cmServer);
                        synchronized (configCache) {
                            configCache.put(siteId, newConfig);
                        }
                    }
                } catch (CMException cme) {
                    // The time was already bumped, so other threads keep using the existing config
                    // until the next expiry.
                    logger.logp(Level.WARNING, CLASS, "getConfiguredConfig", "Could not configure config for site " + siteId, cme);
                    throw new ServletException("Could not configure config for site " + siteId, cme);
                }
            }
        }

        return config;
    }

    /**
     * @throws ServletException if the site configuration could not be read.
     */
    protected void configureConfig(DispatcherServletConfig config, PolicyCMServer cmServer)
            throws ServletException {
        // Used only in the error message.
        String site = "Unknown";
        if (config != null && config.siteContentId != null) {
            site = config.siteContentId.getContentIdString();
        }
        try {
            ContentRead siteContent = cmServer.getContent(config.siteContentId);
            ConfigRead configRead = ServletUtil.getConfig(siteContent, name);

            // Replaces the stored id with the one read from the content, which the version check
            // above compares against.
            config.siteContentId = siteContent.getContentId();
            config.time = System.currentTimeMillis();

            config.rootContentId = SiteUtil.getRootContentId(siteContent);
            // Site values fully replace the init params. A missing site defaultPath falls back to
            // root content, then to defaultConfig.defaultPath, and handleTranslationException
            // defaults to true here.
            config.defaultPath = configRead.getString(DEFAULT_PATH, false);

            config.handleTranslationException =
                    StringUtil.toBool(configRead.getString(HANDLE_TRANSLATION_EXCEPTION, false),
                            true);
        } catch (Exception e) {
            throw new ServletException("Could not configure dispatcher serlvet/filter for site:"+site, e);
        }
    }

    /**
     * Factory override point for every config, both the default and the per-site ones.
     */
    protected DispatcherServletConfig getNewConfig() {
        return new DispatcherServletConfig();
    }


    protected class DispatcherServletConfig {

        public ContentId rootContentId;
        public String defaultPath;
        public boolean handleTranslationException;
        // used for timing cache
        public ContentId siteContentId;
        /**
         * Milliseconds of the last load or version check, compared with configCacheTimeout.
         */
        public long time;
    }

    /**
     * Creates a url with the given parameters. The contentPath will be URL-encoded using the given encoding.
     *
     * @param servletPath The servlet path. Example: "me"
     * @param contentPath The content path. Example: "company/info/linktous.html"
     * @param query       url query.
     * @param urlEncoding The encoding to use when url-encoding the path.
     *
     * @return A url with the given parameters.
     * @throws java.io.UnsupportedEncodingException
     */
    public static String createUrl(String servletPath, String contentPath, String query, String urlEncoding) throws
            UnsupportedEncodingException {
        // Only contentPath is encoded. No separators are added, so the caller supplies any slashes
        // and the leading "?" of query.
        return servletPath + CharConv.urlEncodeWebPath(contentPath, urlEncoding) + query;
    }

}
