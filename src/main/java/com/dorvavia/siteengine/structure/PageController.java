/*
 * Prepares the model for rendering a page in two stages around the cache key. Before the key, it
 * records the head of the content path and fills the page scope from the page bean stored under
 * "_data". Once no further department follows, it lets the layout override swap the layout
 * template. It then either adds an open link to the interactive preview menu or, outside preview,
 * counts a statistics hit. After the key, it applies the page's selected cache time. The renderer
 * and the layout override come through setters, and a static dependency injector runs on each new
 * instance.
 */
package com.dorvavia.siteengine.structure;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.util.PreviewActionShortcuts;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.OutputTemplate;
import com.dorvavia.cm.servlet.StatisticsContextInternal;
import com.dorvavia.common.lang.StringUtil;
import com.dorvavia.dependency.DependencyInjector;
import com.dorvavia.dependency.DependencyInjectorInjectNone;
import com.dorvavia.model.Model;
import com.dorvavia.model.ModelWrite;
import com.dorvavia.render.CacheInfo;
import com.dorvavia.render.RenderRequest;
import com.dorvavia.siteengine.dispatcher.ControllerContext;
import com.dorvavia.siteengine.model.TopModel;
import com.dorvavia.siteengine.model.context.PageScope;
import com.dorvavia.siteengine.model.request.ContentPath;
import com.dorvavia.siteengine.model.request.GuiResourceBundle;
import com.dorvavia.siteengine.model.request.RequestScope;
import com.dorvavia.siteengine.mvc.RenderControllerBase;
import com.dorvavia.siteengine.mvc.Renderer;
import com.dorvavia.siteengine.preview.contextmenu.ContextMenu;
import com.dorvavia.siteengine.scope.content.ContextScopeWrite;
import com.dorvavia.siteengine.scope.request.PreviewScopeInternal;
import com.dorvavia.siteengine.scope.request.RequestScopeInternal;

import java.util.logging.Level;
import java.util.logging.Logger;

public class PageController extends RenderControllerBase {
    final protected static String CLASS = PageController.class.getName();

    final protected static Logger logger = Logger.getLogger(CLASS);
    
    public static final String RENDER_QUEUE = "renderQueue";
    
    private LayoutTemplateOverride layoutTemplateOverride;
    private Renderer renderer;
    
    /**
     * Static, so one populator serves every controller instance.
     */
    protected static PageScopePopulator pageContentScopePopulator = new PageScopePopulator();

    /**
     * Defaults to DependencyInjectorInjectNone; replacing it affects only controllers constructed
     * afterwards, because injection runs in the constructor.
     */
    private static DependencyInjector dependencyInjector = new DependencyInjectorInjectNone();
    
    public static void setDependencyInjector(DependencyInjector dependencyInjector) {
        PageController.dependencyInjector = dependencyInjector;        
    }
    
    public PageController() {
        dependencyInjector.inject(this, null);
    }

    public void populateModelBeforeCacheKey(RenderRequest request, TopModel m, ControllerContext context) {
        RequestScopeInternal requestScope = (RequestScopeInternal) m.getRequest();
        
        ContentPath path = requestScope.getContentPath();
        // Each call appends the head content of the current path to the request's trailing path.
        requestScope.addToTrailingPath(path.getHeadContent());
        
        ContextScopeWrite contentScope = (ContextScopeWrite) m.getContext();
        Model contentModel = context.getContentModel();

        Page page = getPageBean(contentModel);
        PageScopePopulator pageContentScopePopulator = getPageContentScopePopulator();
        
        // Runs before pathDependentModelPopulation, which reads the page scope and its layout back
        // from the same context scope.
        pageContentScopePopulator.setupPageContentScope(page, contentModel, requestScope, contentScope);

        pathDependentModelPopulation(path, contentScope, contentModel, requestScope);
    }
    
    void pathDependentModelPopulation(ContentPath path, ContextScopeWrite contentScope, Model contentModel, RequestScope requestScope) {
        // Only the last department overrides the layout template and does the preview or
        // statistics work; while another department follows, nothing more happens here.
        if (isLastDepartment(path)) {
            PageScope pageScope = contentScope.getPage();
            ModelWrite layoutContentScope = pageScope.getLayout();

            overrideLayoutOutputTemplate(requestScope, layoutContentScope);

            previewDepedentPagePopulation(contentModel, requestScope, pageScope);
        }
    }

    protected void previewDepedentPagePopulation(Model contentModel, RequestScope requestScope, PageScope pageScope) {
        PreviewScopeInternal preview = (PreviewScopeInternal) requestScope.getPreview();
        // Interactive preview may add a menu link; non-interactive preview does neither; outside
        // preview a hit is counted.
        if (preview.isInPreviewMode() && preview.isInInteractivePreviewMode()) {
            ContextMenu contextMenu = preview.getContextMenu();

            addPageToContentMenu(contextMenu, contentModel, preview.getGuiResourceBundle());

        } else {
            if (!preview.isInPreviewMode()) {
                
                StatisticsContextInternal statisticsContext = (StatisticsContextInternal) 
                    requestScope.getStatisticsContext();
                ContentPath pathIncludingPage = pageScope.getContentPath();
                ContentPath pathAfterPage = pageScope.getPathAfterPage();
                
                // The path after the page is only counted when its head content has major 1.
                ContentId headContent = pathAfterPage.getHeadContent();
                if (headContent != null && headContent.getMajor() != 1) {
                    // For example, a head content with major 2 drops the path after the page, and
                    // addHit receives null for it.
                    pathAfterPage = null;
                }
                
                statisticsContext.addHit(pathIncludingPage, pathAfterPage);
            }
        }
    }

    boolean isLastDepartment(ContentPath path) {
        return !path.hasNextDepartment();
    }

    PageScopePopulator getPageContentScopePopulator() {
        return pageContentScopePopulator;
    }

    Page getPageBean(Model thisModel) {
        // The page bean is expected under the "_data" attribute; a value of another type gives a
        // ClassCastException.
        Page page = (Page) thisModel.getAttribute("_data");
        return page;
    }

    void overrideLayoutOutputTemplate(RequestScope requestScope, ModelWrite layoutContentScope) {
        OutputTemplate layoutOutputTemplate = (OutputTemplate) layoutContentScope.getAttribute("outputTemplate");

        // layoutTemplateOverride must be set before the last department is reached, since it is
        // called without a null check; its result is written back even when unchanged.
        layoutOutputTemplate = layoutTemplateOverride.getLayoutTemplate(layoutOutputTemplate, requestScope);

        layoutContentScope.setAttribute("outputTemplate", layoutOutputTemplate);
    }

    long getSelectedCacheTime(Model thisModel) {
        Page page = getPageBean(thisModel);

        // -1 stays the result when the lookup fails, and populateModelAfterCacheKey treats any
        // negative value as no override.
        long selectedCacheTime = -1;

        try {
            selectedCacheTime = page.getSelectedCacheTime();
        } catch (CMException e) {
            logger.log(Level.WARNING, "Unable to get selected cache time!", e);
        }
        return selectedCacheTime;
    }

    void addPageToContentMenu(ContextMenu contextMenu, Model thisModel, GuiResourceBundle bundle) {
        ContentId contentId = (ContentId) thisModel.getAttribute("contentId");
        // A page without a contentId attribute gets no menu link.
        if (contentId != null) {
            String action = PreviewActionShortcuts.getViewAction(contentId);

            // Without a bundle the label uses "Open" and no suffix, so a page named News gives
            // "Open News"; an empty prefix or suffix also drops its separating space.
            String openPrefix = bundle != null ? bundle.getString("cm.preview.Open.prefix") : "Open";
            String openSuffix = bundle != null ? bundle.getString("cm.preview.Open.suffix") : "";

            String label = openPrefix + (StringUtil.isEmpty(openPrefix) ? "" : " ")
                    + thisModel.getAttribute("name") 
                    + (StringUtil.isEmpty(openSuffix) ? "" : " ") + openSuffix;

            contextMenu.addLinkItem(label, action);
        }
    }

    @Override
    public Renderer getRenderer(RenderRequest request, TopModel m, Renderer defaultRenderer, ControllerContext context) {
        // Always returns the configured renderer and ignores defaultRenderer, so the result is
        // null if setRenderer was never called.
        return renderer;
    }

    @Override
    public void populateModelAfterCacheKey(RenderRequest request, TopModel m, CacheInfo cacheInfo, 
            ControllerContext context) {

        Model contentModel = context.getContentModel();
        
        long selectedCacheTime = getSelectedCacheTime(contentModel);

        // Zero is applied as a cache time; only negative values keep the cache info's existing
        // time.
        if (selectedCacheTime >= 0) {
            cacheInfo.setCacheTime(selectedCacheTime);
        }
    }

    public void setRenderer(Renderer renderer) {
        this.renderer = renderer;
    }

    public void setLayoutTemplateOverride(LayoutTemplateOverride layoutTemplateOverride) {
        this.layoutTemplateOverride = layoutTemplateOverride;
    }
}
