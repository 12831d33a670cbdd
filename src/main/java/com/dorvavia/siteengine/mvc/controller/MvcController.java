/*
 * Acts as an output template that runs the MVC render steps for a piece of content. initSelf
 * builds its collaborators once: a system controller loaded by class name, a custom controller
 * read from this template's own fields, a delegate combining both, the top model factory, and a
 * cached provider of this template's policy. Every step except initData forwards to the controller
 * delegate of the MvcController fetched from that provider, which need not be this instance. The
 * top model is pushed onto the thread scope in populateModelBeforeCacheKey and popped in
 * postRender, so each render must reach postRender to balance the push.
 */
package com.dorvavia.siteengine.mvc.controller;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.OutputTemplate;
import com.dorvavia.cm.policy.ObjectProviderPolicy;
import com.dorvavia.cm.policy.ObjectResolver;
import com.dorvavia.cm.policy.PolicyObjectResolver;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.cm.servlet.dispatcher.AbstractServletOutputTemplate;
import com.dorvavia.common.cache.ObjectProvider;
import com.dorvavia.common.cache.ObjectProviderSyncCached;
import com.dorvavia.render.CacheInfo;
import com.dorvavia.render.RenderRequest;
import com.dorvavia.render.RenderResponse;
import com.dorvavia.render.RenderStats;
import com.dorvavia.siteengine.dispatcher.ControllerContext;
import com.dorvavia.siteengine.dispatcher.ControllerContextInternal;
import com.dorvavia.siteengine.model.TopModel;
import com.dorvavia.siteengine.mvc.RenderController;
import com.dorvavia.siteengine.mvc.Renderer;
import com.dorvavia.siteengine.mvc.dispatcher.cache.CacheInfoUtil;
import com.dorvavia.siteengine.mvc.dispatcher.cache.CacheInfoUtilImpl;
import com.dorvavia.siteengine.scope.TopModelFactory;
import com.dorvavia.siteengine.scope.TopModelImpl;
import com.dorvavia.siteengine.scope.TopModelInternal;
import com.dorvavia.siteengine.scope.request.RequestScopeFactory;
import com.dorvavia.siteengine.scope.system.impl.ServiceStatusFactory;
import com.dorvavia.siteengine.scope.system.impl.ServiceStatusFactoryImpl;
import com.dorvavia.siteengine.scope.system.impl.ServiceStatusModelFactory;
import com.dorvavia.siteengine.scope.system.impl.ServiceStatusModelFactoryImpl;
import com.dorvavia.siteengine.scope.system.impl.SystemScopeFactory;
import com.dorvavia.siteengine.scope.system.impl.SystemScopeFactoryImpl;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Output template acting as the entry point to the MVC rendering.
 * <p>
 * getOutputTemplate() fetches the output template via the outputTemplateProvider.
 * <br>
 * From the output template, a public controller is extracted via getCustomController().
 * <br>
 * The system controller is created from the "systemControllerClass" parameter and kept
 * in the controllerProvider. It can be fetched via getSystemController().
 * <p>
 * Code flow:
 * <br>
 * initData() creates the top model (or reuses the one stored in the request).
 * <br>
 * Then populateModelBeforeCacheKey(), getCacheKey() and populateModelAfterCacheKey().
 * <br>
 * Get renderer via getRenderer(), default renderer is from the output template.
 * <br>
 * Render, then postRender().
 */
@SuppressWarnings("deprecation")
public class MvcController extends AbstractServletOutputTemplate implements RenderControllerInternal {
    public static final String CONTENT = "content";
    public static final String GLOBAL = "global";
    public static final String CONTROLLER_CONTEXT = "controllerContext";

    /**
     * These collaborators are assigned only in initSelf, so they are null until it has run.
     */
    CacheInfoUtil cacheInfoUtil;
    ObjectResolver objectResolver;
    RenderControllerProvider controllerProvider; // system controller from the "systemControllerClass" parameter
    /**
     * Combines the system and custom controllers built in initSelf. Other instances read it
     * through getControllerDelegate when this instance is the one the provider returns.
     */
    private RenderController controllerDelegate;

    StandardTopModelPopulator standardTopModelPopulator;
    TopModelFactory topModelFactory;
    /**
     * Fetches this template's policy by its own content id through a synchronized cache. The
     * result is treated as the latest MvcController, and it supplies the default renderer and
     * default cache key.
     */
    ObjectProvider<OutputTemplate> outputTemplateProvider;
    
    /**
     * Static helpers shared by every MvcController instance in the class loader.
     */
    static RendererFromOutputTemplate rendererFromOutputTemplate = new RendererFromOutputTemplate();
    static RenderControllerFromOutputTemplate controllerFromOutputTemplate = new RenderControllerFromOutputTemplate();
    static DefaultCacheKeyFromOutputTemplate defaultCacheKeyFromOuputTemplate = new DefaultCacheKeyFromOutputTemplate();

    @Override
    protected void initSelf() {
        // The default is null, so an absent parameter reaches RenderControllerProvider as null.
        // The provider then falls back to RenderControllerVoid.
        String systemControllerClass =
            PolicyUtil.getParameter("systemControllerClass", null, this);

        controllerProvider = new RenderControllerProvider(systemControllerClass);
        
        RenderController systemController = controllerProvider.getController();

        // Passing this works because MvcController is itself an OutputTemplate. Any error in the
        // lookup yields RenderControllerVoid, so customController is never null.
        RenderController customController = getCustomController();
        controllerDelegate = new SystemControllerDelegate(systemController, customController);

        objectResolver = new PolicyObjectResolver(getCMServer());
        cacheInfoUtil = new CacheInfoUtilImpl(objectResolver);

        RequestScopeFactory requestScopeFactory = new RequestScopeFactory();
        requestScopeFactory.setObjectResolver(objectResolver);

        ServiceStatusFactory serviceStatusFactory = new ServiceStatusFactoryImpl();
        ServiceStatusModelFactory serviceStatusModelFactory = new ServiceStatusModelFactoryImpl(serviceStatusFactory);
        SystemScopeFactory systemScopeFactory = new SystemScopeFactoryImpl(serviceStatusModelFactory);

        topModelFactory = new TopModelFactory(requestScopeFactory, systemScopeFactory);
        standardTopModelPopulator = new StandardTopModelPopulator();

        outputTemplateProvider = new ObjectProviderSyncCached<>(
                new ObjectProviderPolicy(getCMServer(),
                        getContentId().getContentId()));
    }

    @Override
    public Object initData(RenderRequest request,
            ControllerContext params) {
        
        // Records template, mode and view in the request's RenderStats, if present. This runs on
        // every initData call, including nested renders that reuse the stored model.
        addGetRendererStats(request, params);

        // One top model per request, stored under "dorvaviaTopModel". Nested renders in the same
        // request reuse it instead of creating a new one. A stored object of another type makes
        // this cast throw ClassCastException.
        TopModel model = (TopModelImpl) request.getAttribute("dorvaviaTopModel");
        if (model == null) {
            model = topModelFactory.createTopModel(request, params);
            request.setAttribute("dorvaviaTopModel", model);
        }

        return model;
    }

    @Override
    public void populateModelBeforeCacheKey(RenderRequest request,
            TopModel m, ControllerContext context) {
        //Push the top model onto the thread scope.
        TopModelInternal model = (TopModelInternal) m;
        // Each push must be matched by a postRender on the same model, which pops it in its
        // finally block.
        pushTopModel(model);
        
        StandardTopModelPopulator standardTopModelPopulator = getStandardTopModelPopulator();
        ControllerContextInternal contextInternal = (ControllerContextInternal) context;
        // Standard population runs first and the delegate's second, so the delegate runs after the
        // standard entries are set.
        standardTopModelPopulator.populateModeBeforeCacheKey(request, model, contextInternal);

        // populateModelBeforeCacheKey on the latest controller delegate
        RenderController controllerDelegate = getLatestRenderController();
        controllerDelegate.populateModelBeforeCacheKey(request, m, context);

        addBeforeCacheKeyStats(request, context);
    }

    /**
     * Stats are optional: a request without the RenderStats attribute records nothing.
     */
    protected void addBeforeCacheKeyStats(RenderRequest request,
            ControllerContext context) {
        RenderStats stats = (RenderStats) request.getAttribute(RenderStats.ATTR_RENDERSTATS);

        if (stats != null) {
            stats.setInfo("content.contentId", context.getContentId());
        }
    }

    @Override
    protected long renderInternal(ContentId contentId, String mode,
            HttpServletRequest req, HttpServletResponse resp)
            throws CMException, IOException, ServletException {
        return 0;
    }

    /**
     * No result is kept here; each call goes through the cached provider, so repeated calls within
     * a step are cheap.
     */
    OutputTemplate getOutputTemplate() {
        OutputTemplate ot = outputTemplateProvider.fetch();

        return ot;
    }
    
    RenderController getCustomController() {
        RenderController controller =
            controllerFromOutputTemplate.getPublicController(
                    this); 

        return controller;
    }

	/**
	 * Takes the system controller from the latest version's provider rather than this instance's
	 * own, matching how the delegate is chosen.
	 */
	RenderController getSystemController() {
		MvcController latestControllerVersion = getLatestControllerVersion();
		RenderController controller = latestControllerVersion.controllerProvider.getController();	
        return controller;
    }

    /**
     * Returns the output template fetched from the outputTemplateProvider.
     */
    MvcController getLatestControllerVersion() {
        // Throws ClassCastException if the fetched template is not an MvcController.
        return (MvcController) getOutputTemplate();
    }

    Renderer getDefaultRenderer() {
        OutputTemplate outputTemplate = getOutputTemplate();
        return rendererFromOutputTemplate.getRenderer(outputTemplate);
    }
    
    @Override
    public Object getCacheKey(RenderRequest request, TopModel data,
            ControllerContext renderParams) {
		// The delegate receives the template's default key and returns the final one. The default
		// is computed from the top model, so initData must have run first.
		RenderController controllerDelegate = getLatestRenderController();
		return controllerDelegate.getCacheKey(request, data, getDefaultCacheKey(data), renderParams);
    }
    
    Object getDefaultCacheKey(TopModel data) {
        OutputTemplate outputTemplate = getOutputTemplate();
        return defaultCacheKeyFromOuputTemplate.getDefaultCacheKey(data, outputTemplate);
    }

    @Override
    public Renderer getRenderer(RenderRequest request, TopModel topModel,
            ControllerContext controllerParams) {
    	RenderController controllerDelegate = getLatestRenderController();
        // The default renderer is resolved before the delegate is asked, so it is fetched even
        // when the delegate returns a different renderer.
        return controllerDelegate.getRenderer(request, topModel, getDefaultRenderer(), controllerParams);
    }

    /**
     * Example: content id string A, template id string B, external id E, mode M and no view give
     * the summary "contentid=A, ot.contentid=B, ot.extid=E, mode=M". Without a content id the
     * summary starts with ", ot.contentid=". The template name goes into the stats but not into
     * the summary.
     */
    public void addGetRendererStats(RenderRequest request, ControllerContext context) {
        RenderStats stats = (RenderStats) request.getAttribute(RenderStats.ATTR_RENDERSTATS);

        if (stats != null) {
            // Best effort only: any Throwable, even an Error, is swallowed so stats never stop the
            // render. Info set before a failure stays, but the summary is set only when every step
            // succeeds.
            try {
                StringBuffer summaryBuilder = new StringBuffer();
                
                ContentId contentId = context.getContentId();
                OutputTemplate outputTemplate = getOutputTemplate();
                String mode = context.getMode();
                String view = context.getView();

                if (contentId != null) {
                    summaryBuilder.append("contentid=" + contentId.getContentId().getContentIdString());
                }
                
                ContentId outputTemplateContentId = outputTemplate.getContentId();
                if (outputTemplateContentId != null) {
                    stats.setInfo("outputTemplate.contentId",
                            outputTemplateContentId);
                    summaryBuilder.append(", ot.contentid=" + outputTemplateContentId
                            .getContentId().getContentIdString());
                }

                ExternalContentId otEId = outputTemplate.getExternalId();
                if (otEId != null) {
                    stats.setInfo("outputTemplate.externalContentId", otEId);
                    summaryBuilder.append(", ot.extid=" + otEId.getExternalId());
                }
                
                String otName = outputTemplate.getName();
                if (otName != null) {
                    stats.setInfo("outputTemplate.name", otName);
                }

                if (mode != null) {
                    stats.setInfo("controller.mode", mode);
                    summaryBuilder.append(", mode=" + mode);
                }
                if (view != null) {
                    stats.setInfo("controller.view", view);
                    summaryBuilder.append(", view=" + view);
                }

                stats.setSummary("" + summaryBuilder);
                
            } catch (Throwable ignore) {
                // ignore
            }
        }
    }

	@Override
	public void populateModelAfterCacheKey(RenderRequest request, TopModel data, CacheInfo cacheInfo, ControllerContext renderParams) {

		RenderController controllerDelegate = getLatestRenderController();
		controllerDelegate.populateModelAfterCacheKey(request, data, cacheInfo, renderParams);
	}

	/**
	 * Pops the top model pushed in populateModelBeforeCacheKey(), even if
	 * the controller's postRender fails.
	 */
    @Override
    public void postRender(RenderRequest request, RenderResponse resp, TopModel topModel) {
    	try {
    		RenderController controllerDelegate = getLatestRenderController();
        	controllerDelegate.postRender(request, topModel);
    	} finally {

    		//Pop content data model off ThreadScope
    		TopModelInternal model = (TopModelInternal) topModel;
    		model.pop();
    	}
    }
    
	/**
	 * Fetches anew on each call instead of caching the result, so each render step resolves the
	 * version on its own.
	 */
	RenderController getLatestRenderController() {
		RenderController controllerDelegate = getLatestControllerVersion().getControllerDelegate();
		return controllerDelegate;
	}

    /**
     * Returns this instance's own delegate. Render steps use getLatestRenderController instead.
     */
    RenderController getControllerDelegate() {
		return controllerDelegate;
	}


	StandardTopModelPopulator getStandardTopModelPopulator() {
		return standardTopModelPopulator;
	}

    //Push content data model onto ThreadScope.
	private void pushTopModel(TopModelInternal m) {
		m.push();
		
	}


}
