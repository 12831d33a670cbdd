package com.dorvavia.cm.servlet;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentIdFactory;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.app.policy.SingleReference;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.impl.exceptions.EJBFinderException;
import com.dorvavia.cm.path.ContentPathCreator;
import com.dorvavia.cm.path.ContentPathTranslator;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.servlet.GenericAccessFilter;
import com.dorvavia.util.StringUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServletRequest;

/**
 * A ContentBasedWebAliasRedirector works by getting mappings between aliases and
 * dorvavia urls or references stored in content.
 *
 * The webaliases are configured on a per site basis, reading the filter configuration
 * from the site content config. That way it is possible to change the configuration without
 * having to touch the web deployment.
 *
 * If the alias content contains an old style url based mapping, those will still be taken care of.
 *
 * If the content config does not contain a path creator, path translator, url prefix or
 * strip trailing slash setting, the web deployment or request is used for an alternative.
 */
@PublicApi
public class ContentBasedWebAliasRedirector extends WebAliasRedirector
{
    private static final String CLASS = ContentBasedWebAliasRedirector.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS);
    private static final String CURRENT_CONFIG_ATTR = CLASS + ".config";
    private static final String CURRENT_URL_PREFIX_ATTR = CLASS + ".urlbuilder";

    protected static final String WEBALIAS_CONTENTID_CONFIG="WebAliasContentId";
    protected static final String WEBALIAS_GROUPNAME_CONFIG="WebAliasGroupName";
    protected static final String WEBALIAS_CONTENT_SELECT_CONFIG="WebAliasContentSelectPolicy";
    protected static final String WEBALIAS_STRIP_TRAILING_SLASH="StripTrailingSlash";

    protected static final String DEFAULT_WEBALIAS_GROUPNAME="aliases";
    protected static final String DEFAULT_WEBALIAS_EXTERNALID="p.WebAliasDefinitionArticle";
    protected static final String DEFAULT_WEBALIAS_CONTENT_SELECT_POLICY="aliasdefcontent";

    protected static final String URL_PREFIX_CONFIG="urlPrefix";
    protected static final String PATH_CREATOR_CONFIG="pathCreator";
    protected static final String PATH_TRANSLATOR_CONFIG="pathTranslator";

    public static final String SITE_CONFIG_CACHE_TIMEOUT="siteConfigCacheTimeout";

    /** Name of this filter. Used to get filter specific config. */
    protected String filterName = null;

    protected WebAliasConfig defaultConfig;

    protected HashMap configCache;

    protected long configCacheTimeout = -1;

    public ContentBasedWebAliasRedirector()
    {
        super();
    }

    /**
     * Init the filter with default value.
     */
    public void init(FilterConfig filterConfig) throws ServletException
    {
        super.init(filterConfig);

        defaultConfig = getNewConfig();
        configCache = new HashMap();
        filterName = filterConfig.getFilterName();

        // read config from site config cache timeout setting

        String cacheTimeoutStr =
            filterConfig.getInitParameter(SITE_CONFIG_CACHE_TIMEOUT);

        // Defaults to 300000 ms (five minutes). It is set before parsing so that a value that
        // fails to parse keeps this default and the warning can report it.
        configCacheTimeout = 300000L;

        if (cacheTimeoutStr != null)
        {
            try
            {
                configCacheTimeout = Long.parseLong(cacheTimeoutStr);
            }
            catch (NumberFormatException nfe)
            {
                logger.warning("Invalid " + SITE_CONFIG_CACHE_TIMEOUT + ": " +
                               cacheTimeoutStr + ", defaulting to " +
                               configCacheTimeout);
            }
        }

        logger.config("Site settings will be cached at least " +
                      configCacheTimeout +
                      " milliseconds");

        // read config from init parameters

        String webAliasContentIdStr = StringUtil.notNull(filterConfig
                .getInitParameter(WEBALIAS_CONTENTID_CONFIG),
                DEFAULT_WEBALIAS_EXTERNALID);

        if (webAliasContentIdStr == null)
        {
            throw new UnavailableException("No init-param "
                    + WEBALIAS_CONTENTID_CONFIG);
        }

        webAliasContentIdStr = webAliasContentIdStr.trim();

        // An id string that ContentIdFactory rejects with a RuntimeException is kept as an
        // external id instead. For example, the default "p.WebAliasDefinitionArticle" can end up
        // as an ExternalContentId this way.
        try
        {
            defaultConfig.webAliasContentId =
                ContentIdFactory.createContentId(webAliasContentIdStr);
        }
        catch (RuntimeException e)
        {
            defaultConfig.webAliasContentId =
                new ExternalContentId(webAliasContentIdStr);
        }

        defaultConfig.webAliasGroupName = StringUtil.notNull(filterConfig
                .getInitParameter(WEBALIAS_GROUPNAME_CONFIG),
                DEFAULT_WEBALIAS_GROUPNAME);

        logger.config(filterName + " filter: " + WEBALIAS_CONTENTID_CONFIG + "=" +
                                defaultConfig.webAliasContentId);
        logger.config(filterName + " filter: " + WEBALIAS_GROUPNAME_CONFIG + "=" +
                                defaultConfig.webAliasGroupName);

        String classname = filterConfig.getInitParameter(PATH_CREATOR_CONFIG);

        ConfigRead subConfig = ServletUtil.getSubConfig(PATH_CREATOR_CONFIG + ".", filterConfig);

        defaultConfig.contentPathCreator = createContentPathCreator(classname, subConfig);

        subConfig = ServletUtil.getSubConfig(PATH_TRANSLATOR_CONFIG + ".", filterConfig);

        classname = filterConfig.getInitParameter(PATH_TRANSLATOR_CONFIG);

        defaultConfig.contentPathTranslator = createContentPathTranslator(classname, subConfig);

        defaultConfig.urlPrefix = filterConfig.getInitParameter(URL_PREFIX_CONFIG);
        defaultConfig.stripTrailingSlash =
            com.dorvavia.common.lang.StringUtil
                .toBool(filterConfig.getInitParameter(WEBALIAS_STRIP_TRAILING_SLASH), false);
    }

    /**
     * Gets configured settings for the site and calls <code>super.doFilter</code>
     */
    public void doFilter(ServletRequest request, ServletResponse response,
                         FilterChain chain) throws IOException, ServletException
    {
        // Ignored requests skip all alias handling, so neither request attribute is set and
        // getCurrentConfig returns null for them.
        if (RequestPreparator.getIgnoreRequest(request))
        {
            // ignore this request
            chain.doFilter(request, response);
            return;
        }

        ContentId siteContentId =
            RequestPreparator.getSiteContentId(request);

        WebAliasConfig currentConfig = getConfiguredConfig(siteContentId,
                                                           RequestPreparator.getCMServer(request));

        // The attribute holds the cached per-site object, or defaultConfig when there is no site.
        // A creator or translator filled in below from the request is therefore written into that
        // shared object and stays there until the site config is reread.
        request.setAttribute(CURRENT_CONFIG_ATTR, currentConfig);

        if (currentConfig.contentPathCreator == null)
        {
            currentConfig.contentPathCreator = RequestPreparator.getPathCreator(request);
        }

        if (currentConfig.contentPathTranslator == null)
        {
            currentConfig.contentPathTranslator = RequestPreparator.getPathTranslator(request);
        }

        String urlPrefix = currentConfig.urlPrefix;

        // This prefix is recomputed per request and not cached. If the builder's prefix equals
        // context path plus requested path (for example "/app" + "/news" = "/app/news"), an empty
        // prefix is used, so mapped URLs stay relative.
        if (currentConfig.urlPrefix == null)
        {
            try
            {
                urlPrefix = RequestPreparator.getURLBuilder(request).
                    getUrlPrefix((HttpServletRequest) request);

                String url =
                    ((HttpServletRequest) request).getContextPath() +
                    GenericAccessFilter.getRequestedPath((HttpServletRequest) request);

                if (urlPrefix.equals(url))
                {
                    urlPrefix = "";
                }
            }
            catch (CMException e)
            {
                throw new ServletException(e);
            }
        }

        // doFilter must run first: lookUpAlias and its helpers read the config and prefix back
        // from these two attributes.
        request.setAttribute(CURRENT_URL_PREFIX_ATTR, urlPrefix);

        super.doFilter(request, response, chain);
    }

    /**
     * Gets the correct real url from policy.
     */
    public String lookUpAlias(String aliasCandidate, ServletRequest request,
                               PolicyCMServer cmServer) throws CMException
    {
        WebAliasConfig currentConfig = getCurrentConfig(request);

        try
        {
            ContentId webAliasContentId = currentConfig.webAliasContentId;

            // External ids are looked up as they are. Any other id is first reduced with
            // getContentId().
            if (!(webAliasContentId instanceof ExternalContentId))
            {
                webAliasContentId = webAliasContentId.getContentId();
            }

            // Removes only one trailing slash and never turns "/" into an empty alias. For
            // example, "/news/" becomes "/news" and "/news//" becomes "/news/".
            if (currentConfig.stripTrailingSlash &&
                    aliasCandidate.endsWith("/") &&
                    aliasCandidate.length() > 1)
            {
                aliasCandidate = aliasCandidate.substring(0, aliasCandidate.length()-1);
            }

            ContentRead content = cmServer.getContent(webAliasContentId);

            // A URL mapping wins over a reference mapping. The reference is tried only when the
            // URL lookup gives null or an empty string.
            String realUrl = lookUpAliasURL(aliasCandidate, content, currentConfig, request);

            if (StringUtil.isEmpty(realUrl))
            {
                realUrl = lookUpAliasReference(aliasCandidate, content, currentConfig, cmServer, request);
            }

            if (!StringUtil.isEmpty(realUrl))
            {
                logger.fine("Web alias match: " + aliasCandidate + " => " + realUrl);
            }

            return realUrl;
        }
        catch (EJBFinderException e)
        {
            logger.warning("Failed to lookup alias: " + aliasCandidate + " due to EJBFinderException: " + e.getMessage());

            return null;
        }
    }

    protected String lookUpAliasURL(String aliasCandidate,
                                    ContentRead content, WebAliasConfig currentConfig,
                                    ServletRequest request) throws CMException
    {
        String realUrl = content.getComponent(currentConfig.webAliasGroupName, aliasCandidate);

        if (realUrl != null && realUrl.startsWith("/"))
        {
            if (getCurrentUrlPrefix(request) == null)
            {
                // we cannot return URL on the form /content/check/.../urlpart if we do not
                // know the complete url!
                logger.warning("Unable to create url for alias: " + aliasCandidate +
                               " since no url prefix is available");
                return null;
            }

            realUrl = getCurrentUrlPrefix(request) + realUrl;
        }

        return realUrl;
    }

    protected String lookUpAliasReference(String aliasCandidate,
                                           ContentRead content, WebAliasConfig currentConfig,
                                           PolicyCMServer cmServer,
                                           ServletRequest request)
        throws CMException
    {
        ContentId id = content.getContentReference(currentConfig.webAliasGroupName,
                                                    aliasCandidate);

        if (id != null)
        {
            if (currentConfig.contentPathCreator == null)
            {
                // cannot resolve id without a creator
                logger.warning("Unable to create url for id: " + id +
                               " since no path creator is available");
                return null;
            }

            if (currentConfig.contentPathTranslator == null)
            {
                // cannot resolve id without a translator
                logger.warning("Unable to create url for id: " + id +
                               " since no path translator is available");
                return null;
            }

            if (getCurrentUrlPrefix(request) == null)
            {
                // cannot resolve id without an url prefix
                logger.warning("Unable to create url for id: " + id +
                               " since no url prefix is available");
                return null;
            }

            // The creator turns the reference into a content path, and the translator renders that
            // path as a URL part that is appended to the prefix.
            ContentId[] path = currentConfig.contentPathCreator
                .createPath(id, cmServer);

            return getCurrentUrlPrefix(request) +
                currentConfig.contentPathTranslator.createPath(path);
        }
        else
        {
            return null;
        }
    }

    /**
     * Gets config object for current request. This method can only be called
     * during request processing (filter through this class)
     */
    protected WebAliasConfig getCurrentConfig(ServletRequest request)
    {
        return (WebAliasConfig) request.getAttribute(CURRENT_CONFIG_ATTR);
    }

    /**
     * Gets prefix to add to url created from reference for current request.
     * This method can only be called during request processing (filter through
     * this class)
     */
    protected String getCurrentUrlPrefix(ServletRequest request)
    {
        return (String) request.getAttribute(CURRENT_URL_PREFIX_ATTR);
    }

    /**
     * Get a config object that has values that is read from the configuration
     * of the content named in the site property. If the config is timed out,
     * it is reread when a newer version of the site content exists.
     */
    protected WebAliasConfig getConfiguredConfig(ContentId siteId,
                                                  PolicyCMServer cmServer)
        throws ServletException
    {
        // Without a site every request shares defaultConfig, which never expires.
        if (siteId == null)
        {
            return defaultConfig;
        }

        // The first lookup holds the lock only for the read. The repeated lookup inside the lock
        // makes sure only one thread builds the config for a new site.
        WebAliasConfig config;
        synchronized (configCache)
        {
            config = (WebAliasConfig) configCache.get(siteId);
        }

        if (config == null)
        {
            synchronized (configCache)
            {
                // Try to get into cache again after acquiring the synch lock.
                config = (WebAliasConfig) configCache.get(siteId);

                if (config == null)
                {
                    // Create a new config - no activity on this siteid
                    config = getNewConfig();
                    config.siteContentId = siteId;
                    // The content is read while holding the lock on configCache, so first-time
                    // setup of every site waits on this read.
                    configureConfig(config, cmServer);
                    configCache.put(siteId, config);
                    return config;
                }
                else
                {
                    return config;
                }
            }

        }

        // Expiry example: a config read at time 1000 with the 300000 ms default goes stale once
        // the clock passes 301000.
        if (config.time + configCacheTimeout < System.currentTimeMillis())
        {
            /*
            config is timed out, but we dont have an exclusive lock on config, as it is quite
            heavy to read content from the server. So we set this thread local by using the
            synchronized block. When another thread sees timestamp, the chances are that the
            configuration has not been read yet, so it could be reread, but the timestamp will
            be the same so that all the threads see the same config right after that. As long as
            configureConfig does not access same siteId (and thus the same config) no deadlock can
            occur
            */

            synchronized (config)
            {
                if (config.time + configCacheTimeout >= System.currentTimeMillis())
                {
                    // Check to see if timestamp was updated by another thread
                    return config;
                }
                else
                {
                    // The timestamp is renewed before the version check, so other threads treat
                    // the config as fresh and keep using it while this thread checks the version.
                    config.time = System.currentTimeMillis();
                }
            }

            /*
            If the config is timed out, find out if there a newer version of the siteContentId
            than the one that the config contains. If - then we need to read this new config and
            put in the map
            */
            try
            {
                // siteContentId was replaced in configureConfig by the id the policy reported. A
                // versioned id at or above the latest committed version means nothing newer
                // exists.
                VersionedContentId versionedId = config.siteContentId.getLatestCommittedVersionId();

                versionedId = cmServer.translateSymbolicContentId(versionedId);

                if (config.siteContentId instanceof VersionedContentId &&
                    (((VersionedContentId)config.siteContentId).getVersion() >= versionedId.getVersion()))
                {
                    // Renew timestamp on the config object - we have already read a newer or same version
                    logger.fine(filterName + ": Configuration for site " + siteId +
                                 " is still valid, updating time in config object");

                    config.time = System.currentTimeMillis();
                }
                else
                {
                    logger.logp(Level.CONFIG, CLASS, "getConfiguredConfig",
                            filterName + ": Configuration timed out and newer version found " +
                            "for site " + siteId);

                    WebAliasConfig newConfig = getNewConfig();
                    // The new config is keyed and configured from the id the request supplied, not
                    // from the stored versioned id.
                    newConfig.siteContentId = siteId;
                    configureConfig(newConfig, cmServer);
                    // Requests already holding the old config object keep using it. Only later
                    // lookups see the replacement.
                    synchronized (configCache)
                    {
                        configCache.put(siteId, newConfig);
                    }
                    return newConfig;
                }
            }
            catch (CMException cme)
            {
                // The timestamp was already renewed, so after this failure the stale config is
                // served until it times out again.
                logger.logp(Level.WARNING, CLASS, "getConfiguredConfig",
                        "Could not configure config for site " + siteId, cme);
                throw new ServletException("Could not configure config for site " + siteId, cme);
            }
        }

        return config;
    }

    /**
     * Configures the designated config object with values from the content object
     * provided.
     *
     * The content object is assumed to be valid already from time the config object
     * was constructed.
     */
    protected void configureConfig(WebAliasConfig config, PolicyCMServer cmServer)
        throws ServletException
    {
        String site = "Unknown";

        if (config != null && config.siteContentId != null)
        {
            site = config.siteContentId.getContentIdString();
        }

        try
        {
            Policy siteContent = cmServer.getPolicy(config.siteContentId);

            // Settings are read from the site content's config under this filter's name, so
            // different filters on one site can be configured separately.
            ConfigRead configRead = ServletUtil.getConfig((ContentRead) siteContent, filterName);

            // The id is replaced by the one the policy reports, which getConfiguredConfig later
            // compares against the latest committed version.
            config.siteContentId = siteContent.getContentId();
            config.time          = System.currentTimeMillis();

            String webAliasContentSelectPolicyName =
                StringUtil.notNull(configRead
                        .getString(WEBALIAS_CONTENT_SELECT_CONFIG, false),
                        DEFAULT_WEBALIAS_CONTENT_SELECT_POLICY);

            String webAliasContentIdStr =
                configRead.getString(WEBALIAS_CONTENTID_CONFIG, false);

            // The alias content is resolved in this order: an explicit id string, then the
            // reference in the select child policy, then the site content itself.
            if (webAliasContentIdStr == null)
            {
                Policy webAliasSelect = null;

                try
                {
                    webAliasSelect =
                        siteContent.getChildPolicy(webAliasContentSelectPolicyName);
                }
                catch (CMException cme)
                {
                    // We handle cme by leaving webAliasContentId to site content
                    logger.logp(Level.WARNING, CLASS, "configureConfig", "Error while getting web alias " +
                                                                         "select policy", cme);
                }
                if (webAliasSelect != null &&
                    webAliasSelect instanceof SingleReference &&
                    ((SingleReference)webAliasSelect).getReference() != null)
                {
                    config.webAliasContentId = ((SingleReference)webAliasSelect).getReference();
                    logger.config(filterName + " filter: webalias content id " +
                                    "for site id: " + config.siteContentId + " is " + config.webAliasContentId);
                }
                else
                {
                    config.webAliasContentId = config.siteContentId;
                    logger.config(filterName + " filter: webalias content id " +
                                    "defaulted to site id: " +
                                    config.webAliasContentId);
                }
            }
            else
            {
                webAliasContentIdStr = webAliasContentIdStr.trim();

                try
                {
                    config.webAliasContentId =
                        ContentIdFactory.createContentId(webAliasContentIdStr);
                }
                catch (RuntimeException e)
                {
                    config.webAliasContentId =
                        new ExternalContentId(webAliasContentIdStr);
                }
                logger.config(filterName + " filter: " + WEBALIAS_CONTENTID_CONFIG + "=" +
                                config.webAliasContentId +
                                " for site " +
                                config.siteContentId);
            }

            config.webAliasGroupName = StringUtil.notNull(configRead
                    .getString(WEBALIAS_GROUPNAME_CONFIG, false),
                    DEFAULT_WEBALIAS_GROUPNAME);

            logger.config(filterName + " filter: " + WEBALIAS_GROUPNAME_CONFIG + "=" +
                                            config.webAliasGroupName +
                                            " for site "+
                                            config.siteContentId);

            // Creator, translator and urlPrefix do not fall back to the filter init values. When
            // they are null here, doFilter fills them from the request. Only stripTrailingSlash
            // falls back to defaultConfig.
            String classname = configRead.getString(PATH_CREATOR_CONFIG, false);

            ConfigRead subConfig = ServletUtil.getSubConfig(PATH_CREATOR_CONFIG + ".", configRead);

            config.contentPathCreator = createContentPathCreator(classname, subConfig);

            subConfig = ServletUtil.getSubConfig(PATH_TRANSLATOR_CONFIG + ".", configRead);

            classname = configRead.getString(PATH_TRANSLATOR_CONFIG, false);

            config.contentPathTranslator = createContentPathTranslator(classname, subConfig);

            config.urlPrefix = configRead.getString(URL_PREFIX_CONFIG, false);

            String stripSlashStr = configRead.getString(WEBALIAS_STRIP_TRAILING_SLASH, false);

            if (stripSlashStr != null)
            {
                config.stripTrailingSlash = 
                    com.dorvavia.common.lang.StringUtil.toBool(stripSlashStr, false);
                
                logger.config(filterName + " filter: " + WEBALIAS_STRIP_TRAILING_SLASH + "=" +
                                config.stripTrailingSlash +
                                " for site "+
                                config.siteContentId);
            }
            else
            {
                config.stripTrailingSlash = defaultConfig.stripTrailingSlash;
                logger.config(filterName + " filter: " + WEBALIAS_STRIP_TRAILING_SLASH +
                        " defaulted to " + config.stripTrailingSlash +
                        " for site "+
                        config.siteContentId);
            }
        }
        catch (Exception e)
        {
            throw new ServletException("Could not configure web alias filter for site:" + site, e);
        }
    }

    /**
     * Create a ContentPathCreator given the classname. Returns null if no
     * classname is given.
     */
    protected ContentPathCreator createContentPathCreator(String classname,
                                                        ConfigRead subConfig)
        throws ServletException
    {
        try
        {
            // A null class name is not an error. The null result makes doFilter use the request's
            // creator instead.
            if (classname == null)
            {
                return null;
            }

            logger.config(PATH_CREATOR_CONFIG + ": " + classname);

            Class c = Class.forName(classname);
            // The class needs an accessible no-argument constructor and must implement
            // ContentPathCreator. Otherwise the ClassCastException or reflection error is wrapped
            // below.
            ContentPathCreator creator = (ContentPathCreator)c.newInstance();

            // The creator gets only the settings whose keys start with "pathCreator.".
            creator.init(subConfig);
            return creator;
        }
        catch (Exception e)
        {
            throw new ServletException(e);
        }
    }

    /**
     * Create a ContentPathTranslator given the classname. Returns null if no
     * classname is given.
     */
    protected ContentPathTranslator createContentPathTranslator(String classname,
                                                                ConfigRead subConfig)
        throws ServletException
    {
        try
        {
            // A null class name is not an error. The null result makes doFilter use the request's
            // translator instead.
            if (classname == null)
            {
                return  null;
            }

            logger.config(PATH_TRANSLATOR_CONFIG + ": " + classname);

            Class c = Class.forName(classname);

            /*
             * Get the object and cast it to the interface
             */
            ContentPathTranslator translator = (ContentPathTranslator)c.newInstance();

            // The translator gets only the settings whose keys start with "pathTranslator.".
            translator.init(subConfig);
            return translator;
        }
        catch (Exception e)
        {
            throw new ServletException(e);
        }
    }

    /**
     * Subclasses can override this to supply an extended config object. It is used for both the
     * default and the per-site configs.
     */
    protected WebAliasConfig getNewConfig()
    {
        return new WebAliasConfig();
    }

    /**
     * Instances are shared between concurrent requests through the cache. time holds the
     * milliseconds of the last read or renewal, which getConfiguredConfig compares against
     * configCacheTimeout.
     */
    protected class WebAliasConfig
    {
        public ContentId webAliasContentId;
        public String webAliasGroupName;
        public ContentPathCreator contentPathCreator;
        public ContentPathTranslator contentPathTranslator;
        public String urlPrefix;
        public ContentId siteContentId;
        public long time;
        public boolean stripTrailingSlash;
    }
}
