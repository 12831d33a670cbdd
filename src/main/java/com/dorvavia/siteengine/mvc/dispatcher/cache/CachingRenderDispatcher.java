/*
 * Renders components whose output template is a RenderControllerInternal by building a controller
 * context and handing it to one of two render dispatchers. One is backed by an LRU-limited
 * SyncCache and the other does not cache, and the choice is made per request by whether preview
 * mode is on. init reads the site cache configuration from the CM server, then builds the cache,
 * the controller context factory and both dispatchers and gives both the same flags, so it must
 * run before any render. Management beans are registered on the first direct render using that
 * request's application and unregistered in destroy.
 */
package com.dorvavia.siteengine.mvc.dispatcher.cache;

import com.dorvavia.application.Application;
import com.dorvavia.application.management.DescriptiveManagedBean;
import com.dorvavia.application.management.StandardDescriptiveManagedBean;
import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.app.policy.CheckboxPolicy;
import com.dorvavia.cm.app.policy.SingleValuePolicy;
import com.dorvavia.cm.app.util.impl.PreviewUtil;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.OutputTemplate;
import com.dorvavia.cm.policy.ObjectResolver;
import com.dorvavia.cm.policy.PolicyObjectResolver;
import com.dorvavia.cm.servlet.RequestPreparator;
import com.dorvavia.cm.servlet.dispatcher.SimpleContentDispatcher;
import com.dorvavia.cm.servlet.dispatcher.impl.Destroyable;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.management.DetailLevel;
import com.dorvavia.management.ManagedBeanName;
import com.dorvavia.management.ManagedBeanRegistry;
import com.dorvavia.management.StandardManagedBeanName;
import com.dorvavia.model.ModelDomain;
import com.dorvavia.model.ModelFactory;
import com.dorvavia.model.manager.ModelProvider;
import com.dorvavia.pear.impl.InternalApplicationUtil;
import com.dorvavia.render.AbstractRenderDispatcher;
import com.dorvavia.render.RenderDispatcher;
import com.dorvavia.render.RenderDispatcherManagedBean;
import com.dorvavia.render.RenderRequest;
import com.dorvavia.render.RenderResponse;
import com.dorvavia.render.cache.LRUCacheWrapper;
import com.dorvavia.render.cache.SyncCache;
import com.dorvavia.render.cache.SyncCacheManagedBean;
import com.dorvavia.render.cache.SyncCacheManagedBeanImpl;
import com.dorvavia.render.servlet.RenderRequestHttp;
import com.dorvavia.render.servlet.RenderResponseHttp;
import com.dorvavia.siteengine.cache.SiteCacheConfigPolicy;
import com.dorvavia.siteengine.dispatcher.ControllerContextInternal;
import com.dorvavia.siteengine.dispatcher.SiteEngine;
import com.dorvavia.siteengine.dispatcher.mode.ModeInRequest;
import com.dorvavia.siteengine.dispatcher.mode.ModeInRequestImpl;
import com.dorvavia.siteengine.mvc.controller.ControllerContextFactory;
import com.dorvavia.siteengine.mvc.controller.RenderControllerInternal;
import com.dorvavia.siteengine.mvc.controller.RenderControllerInternalAdapter;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CachingRenderDispatcher extends SimpleContentDispatcher
        implements RenderDispatcher, Destroyable {
    /**
     * Used when cacheMaxEntries cannot be read or parsed; it bounds the LRU cache built in init.
     */
    private static final int DEFAULT_CACHE_MAX_ENTRIES = 1024;

    /**
     * Fixed "module" and "component" values put into the name of every management bean this class
     * registers.
     */
    private static final String DEFAULT_MODULE_NAME = "local";

    private static final String DEFAULT_COMPONENT_NAME = "dispatcher";

    static final Logger LOG = LogUtil.getLog();

    /**
     * Read and written only inside the synchronized registerMBeans and unregisterMBeans, so
     * concurrent first renders register the beans once.
     */
    private boolean isMBeansRegistered = false;

    private SyncCache syncCache;

    /**
     * The LRU store wrapped by syncCache. It is kept separately so its store statistics can be
     * exposed as their own management bean.
     */
    private LRUCacheWrapper cache;

    /**
     * Built in init over a PolicyObjectResolver, and creates a controller context for each direct
     * render.
     */
    private ControllerContextFactory controllerContextFactory;

    /**
     * Dispatcher for cachable components.
     */
    private AbstractRenderDispatcher cachingDispatcher = null;

    /**
     * Dispatcher for not cachable components.
     */
    private AbstractRenderDispatcher nonCachingDispatcher = null;

    /**
     * Used by render to put the default mode on the request and to read back the mode to render
     * in.
     */
    private ModeInRequest modeInRequest = new ModeInRequestImpl();

    /**
     * Taken from the first request that reaches registerMBeans. It is needed later to name beans
     * and to reach the registry when unregistering.
     */
    private Application application;

    /**
     * MBeans registered through this object, saved for unregistration on
     * release.
     */
    private final Set<ManagedBeanName> registredMBeanNames = new HashSet<ManagedBeanName>();

    /**
     * Does nothing; rendering is done through directRender.
     */
    @Override
    public void dispatch(String path, RenderRequest req, RenderResponse resp)
            throws IOException {
    }

    /**
     * Initializes the dispatcher. Sets up the caches, creates the dispatchers.
     */
    @Override
    public void init(String defaultMode) {
        // The superclass is initialised first; the configuration lookup below goes through its
        // getCMServer().
        super.init(defaultMode);

        // Defaults kept for any value the configuration does not supply.
        boolean holdResponse = true;
        boolean addRenderStatisticsToResponse = false;
        boolean trackUsers = false;
        boolean ignoreErrors = true;
        boolean parameterControl = false;
        boolean logMetrics = false;
        boolean useCache = true;

        int maxEntries = DEFAULT_CACHE_MAX_ENTRIES;

        try {
            // Any failure in this block lands in the outer catch, for example a missing child
            // policy giving NullPointerException or a wrong type giving ClassCastException. Values
            // already read stay, and later ones keep their defaults. Example: if "trackUsers" is
            // missing, holdResponse and addRenderStatisticsToResponse come from content while
            // trackUsers through useCache stay at their defaults.
            SiteCacheConfigPolicy policy = (SiteCacheConfigPolicy) getCMServer()
                    .getPolicy(
                            new ExternalContentId(
                                    "siteengine.config.SiteCacheConfiguration"));

            SingleValuePolicy maxEntriesPolicy = (SingleValuePolicy) policy
                    .getChildPolicy("cacheMaxEntries");

            // A value that is not an integer, or a null value, throws NumberFormatException. That
            // is only logged, leaving maxEntries at 1024, and the remaining flags are still read.
            try {
                maxEntries = Integer.parseInt(maxEntriesPolicy.getValue());
            } catch (NumberFormatException e) {
                LOG.warning("Config value for cache max entries is not a integer value: "
                        + e.getMessage());
            }

            CheckboxPolicy confPolicy = (CheckboxPolicy) policy
                    .getChildPolicy("holdResponseCheck");
            holdResponse = confPolicy.getChecked();

            confPolicy = (CheckboxPolicy) policy
                    .getChildPolicy("addRenderStatisticsToResponse");
            addRenderStatisticsToResponse = confPolicy.getChecked();

            confPolicy = (CheckboxPolicy) policy.getChildPolicy("trackUsers");
            trackUsers = confPolicy.getChecked();

            confPolicy = (CheckboxPolicy) policy.getChildPolicy("ignoreErrors");
            ignoreErrors = confPolicy.getChecked();

            confPolicy = (CheckboxPolicy) policy
                    .getChildPolicy("parameterControl");
            parameterControl = confPolicy.getChecked();

            confPolicy = (CheckboxPolicy) policy.getChildPolicy("logMetrics");
            logMetrics = confPolicy.getChecked();

            confPolicy = (CheckboxPolicy) policy.getChildPolicy("useCache");
            useCache = confPolicy.getChecked();

            LOG.info("Succesfully read render dispatcher config value");
        } catch (Exception e) {
            // just dont change the configurations if we cant manage to get the
            // policies
            LOG.warning("Could not set config values from content on mbeans: "
                    + e.getMessage());
        }

        // Built only after the configuration read so that a configured cacheMaxEntries takes
        // effect; the caching dispatcher shares this cache through syncCache.
        cache = new LRUCacheWrapper(maxEntries);

        syncCache = new SyncCache(cache);

        // Resolver over the same CM server used for the configuration lookup.
        ObjectResolver objectResolver = new PolicyObjectResolver(getCMServer());

        controllerContextFactory = new ControllerContextFactory(objectResolver);

        cachingDispatcher = new RenderDispatcherCaching(syncCache);

        // The non-caching dispatcher gets no cache. Both dispatchers then receive identical flag
        // values, so switching between them per request does not change these settings.
        nonCachingDispatcher = new RenderDispatcherNotCaching();

        cachingDispatcher.setHoldResponse(holdResponse);
        nonCachingDispatcher.setHoldResponse(holdResponse);

        cachingDispatcher
                .setAddRenderStatisticsToResponse(addRenderStatisticsToResponse);
        nonCachingDispatcher
                .setAddRenderStatisticsToResponse(addRenderStatisticsToResponse);

        cachingDispatcher.setTrackUsers(trackUsers);
        nonCachingDispatcher.setTrackUsers(trackUsers);

        cachingDispatcher.setIgnoreErrors(ignoreErrors);
        nonCachingDispatcher.setIgnoreErrors(ignoreErrors);

        cachingDispatcher.setParameterControl(parameterControl);
        nonCachingDispatcher.setParameterControl(parameterControl);

        cachingDispatcher.setLogMetrics(logMetrics);
        nonCachingDispatcher.setLogMetrics(logMetrics);

        cachingDispatcher.setUseCache(useCache);
        nonCachingDispatcher.setUseCache(useCache);

    }

    /**
     * Renders a single component as html and return an estimation of the render
     * time needed.
     */
    @Override
    public long render(ContentId[] contentPath, HttpServletRequest request,
            HttpServletResponse response) throws CMException, IOException,
            ServletException {
        // The dispatcher's default mode is set on the request first, so a request without its own
        // mode still resolves to one. The resolved request mode, not a caller-given mode, is what
        // the superclass render receives.
        modeInRequest.setDefaultMode(request, getDefaultMode());
        String currentMode = modeInRequest.getRequestMode(request).getMode();
        return super.render(contentPath, currentMode, request, response);
    }

    /**
     * Renders a single component as html.
     * 
     * @param contentPath
     *            content path to be rendered
     * @return 0
     */
    @Override
    public long directRender(ContentId[] contentPath, String mode,
            OutputTemplate ot, HttpServletRequest request,
            HttpServletResponse response) throws CMException, IOException,
            ServletException {

        // Only RenderControllerInternal templates take the controller path. Any other template is
        // rendered by the superclass, and its return value is passed on.
        if (ot instanceof RenderControllerInternal) {
            RenderRequest req = null;

            // A request that already is a RenderRequest is used as is; otherwise it is wrapped
            // together with this dispatcher.
            if (request instanceof RenderRequest) {
                req = (RenderRequest) request;
            } else {
                req = new RenderRequestHttp(request, this);
            }

            ControllerContextInternal controllerContext = controllerContextFactory
                    .createControllerContext(req, contentPath);

            // Decided per request by isCacheEnabled before the context is filled in.
            boolean useCache = isCacheEnabled(req);

            controllerContext.setMode(mode);
            controllerContext.setPath(contentPath);
            // The view name comes from the request attribute "view". It is null when that
            // attribute is unset, and a non-String value makes the cast throw ClassCastException.
            controllerContext.setView((String) request.getAttribute("view"));
            // The application set on the context comes from the request, while the model domain,
            // factory and provider below come from SiteEngine's application.
            controllerContext.setApplication(RequestPreparator
                    .getApplication(request));
            controllerContext
                    .setController(new RenderControllerInternalAdapter(
                            (RenderControllerInternal) ot));
            controllerContext.setOutputTemplate(ot);

            // Called on every direct render but acts only once. It runs here because it needs a
            // request to find the application used for bean names.
            registerMBeans(request);

            ModelDomain modelDomain = SiteEngine.getApplication()
                        .getModelDomain();
            controllerContext.setModelDomain(modelDomain);

            ModelFactory modelFactory = SiteEngine.getApplication()
                    .getModelFactory();
            controllerContext.setModelFactory(modelFactory);

            ModelProvider modelProvider = SiteEngine.getApplication()
                    .getModelProvider();
            controllerContext.setModelProvider(modelProvider);

            // Hands the filled context to the dispatcher chosen by useCache, wrapping the response
            // if needed.
            dispatch(ot, request, response, req, useCache, controllerContext);

            // This branch always reports 0 instead of an estimate of render time.
            return 0;
        } else {
            return super.directRender(contentPath, mode, ot, request, response);
        }

    }

    /**
     * Caching is on for every request except in preview mode, so preview output is neither read
     * from nor stored in the cache. The request argument is not consulted.
     */
    private boolean isCacheEnabled(RenderRequest req) {
        boolean useCache = true;
        useCache = useCache && !PreviewUtil.isInPreviewMode();
        return useCache;
    }

    private void dispatch(OutputTemplate ot, HttpServletRequest request,
            HttpServletResponse response, RenderRequest req, boolean useCache,
            ControllerContextInternal controllerContext) throws IOException {
        RenderResponse resp = null;

        AbstractRenderDispatcher dispatcher = null;
        // True selects the SyncCache-backed dispatcher; false selects the one without a cache.
        if (useCache) {
            dispatcher = cachingDispatcher;
        } else {
            dispatcher = nonCachingDispatcher;
        }

        // As with the request, a response that already is a RenderResponse is passed straight on;
        // otherwise it is wrapped in a RenderResponseHttp.
        if (response instanceof RenderResponse) {
            resp = (RenderResponse) response;
            dispatcher.dispatch(req, resp, controllerContext);
        } else {
            resp = new RenderResponseHttp(response);
            dispatcher.dispatch(req, resp, controllerContext);
        }
    }

    /**
     * Registers four beans in order: the two dispatchers, the LRU store statistics and a SyncCache
     * view. If any step throws, the rest are skipped and the error is logged, yet the flag is
     * still set, so registration is not retried. Beans registered before the failure are already
     * recorded and are removed in destroy.
     */
    private synchronized void registerMBeans(ServletRequest request) {
        if (!isMBeansRegistered) {
            try {
                // The application of whichever request first reaches this method is kept for
                // naming beans and for unregistering them.
                application = InternalApplicationUtil
                        .getApplication(request);

                registerManagedBean(new StandardDescriptiveManagedBean(
                        RenderDispatcherManagedBean.class,
                        cachingDispatcher, DetailLevel.FINE, null,
                        "CachingDispatcher"));
                registerManagedBean(new StandardDescriptiveManagedBean(
                        RenderDispatcherManagedBean.class,
                        nonCachingDispatcher, DetailLevel.FINE, null,
                        "NonCachingDispatcher"));

                // LRUcache statistics.
                registerManagedBean(new StandardDescriptiveManagedBean(null,
                        cache.getStore().getStatistics(), DetailLevel.FINE,
                        null, "SyncCacheLRUStorage"));

                // Synccache.
                registerManagedBean(new StandardDescriptiveManagedBean(
                        SyncCacheManagedBean.class,
                        new SyncCacheManagedBeanImpl(syncCache),
                        DetailLevel.FINE, null, "SyncCache"));

            } catch (Exception e) {
                LOG.log(Level.SEVERE, "Unable to register dispatcher mBeans.",
                        e);
            }

            isMBeansRegistered = true;
        }
    }

    /**
     * Unregisters MBeans
     */
    private synchronized void unregisterMBeans() {
        // Removes each name that registerManagedBean recorded. An exception is logged, and the
        // flag is cleared either way.
        if (isMBeansRegistered) {
            try {
                ManagedBeanRegistry registry = application
                        .getManagedBeanRegistry();

                for (ManagedBeanName name : registredMBeanNames) {
                    registry.unregisterManagedBean(name);
                }
            } catch (Exception e) {
                LOG.log(Level.SEVERE, "Unable to unregister mBeans.", e);
            }
            isMBeansRegistered = false;
        }
    }

    /**
     * Common code for registering MBeans.
     */
    private void registerManagedBean(DescriptiveManagedBean bean)
            throws Exception {
        // Builds the bean name from host, application name and the fixed module and component
        // values, then adds detailLevel, group and name only when the bean supplies them. A bean
        // with no group gets no group key.
        StandardManagedBeanName name = new StandardManagedBeanName();

        // Uses the host name without its domain part.
        name.set("host", application.getHostname().getDomainlessHostname());
        name.set("application", application.getName());
        name.set("module", DEFAULT_MODULE_NAME);
        name.set("component", DEFAULT_COMPONENT_NAME);

        if (null != bean.getDetailLevel()) {
            name.set("detailLevel", bean.getDetailLevel().toString());
        }

        if (null != bean.getGroup()) {
            name.set("group", bean.getGroup());
        }

        if (null != bean.getName()) {
            name.set("name", bean.getName());
        }

        // A bean without an implementer counts as not registered and never reaches the registry.
        // Only names that registered successfully are kept for unregistering.
        boolean registred = bean.getImplementer() != null ? application
                .getManagedBeanRegistry().registerManagedBean(name,
                        bean.getImplementer(), bean.getInterface()) : false;

        if (!registred) {
            LOG.warning("Unable to register bean: " + name);
        } else {
            LOG.fine("Successfully registered bean: " + name);
            registredMBeanNames.add(name);
        }
    }

    /**
     * Unregistration goes through the synchronized unregisterMBeans, which does nothing if no
     * registration has happened.
     */
    public void destroy() {
        unregisterMBeans();
    }

}
