/*
 * Extends page population for site content. It first runs the ordinary PageController population,
 * then reads the Site from the content model. Next it creates a site scope on the request's
 * context with the current trailing path, and fills that scope through the inherited page scope
 * populator. The request and context scopes must be the internal writable types, as both are cast.
 */
package com.dorvavia.siteengine.structure;

import com.dorvavia.model.Model;
import com.dorvavia.render.RenderRequest;
import com.dorvavia.siteengine.dispatcher.ControllerContext;
import com.dorvavia.siteengine.model.TopModel;
import com.dorvavia.siteengine.model.request.ContentPath;
import com.dorvavia.siteengine.model.request.RequestScope;
import com.dorvavia.siteengine.scope.content.ContextScopeWrite;
import com.dorvavia.siteengine.scope.content.SiteScopeWrite;
import com.dorvavia.siteengine.scope.request.RequestScopeInternal;

/**
 * A page controller for sites.
 */
public class SiteController extends PageController {
    public SiteController() {

    }

    @Override
    public void populateModelBeforeCacheKey(RenderRequest request, TopModel m, ControllerContext context) {
        runPageControllerPopulationBeforeCacheKey(request, m, context);

        Model siteModel = context.getContentModel();
        Site site = getSite(siteModel);

        RequestScope requestScope = m.getRequest();
        RequestScopeInternal requestScopeInternal = (RequestScopeInternal) requestScope;

        ContentPath trailingPath = requestScopeInternal.getTrailingPath();
        ContextScopeWrite contextScope = (ContextScopeWrite) m.getContext();

        SiteScopeWrite siteScope = contextScope.createNewSiteScope(site, trailingPath, siteModel);

        populateContentScopeFromSite(siteScope, site, requestScope, siteModel);
    }

    void runPageControllerPopulationBeforeCacheKey(RenderRequest request, TopModel m, ControllerContext context) {
        // Calls the PageController implementation directly, so this class's own override is not
        // re-entered.
        super.populateModelBeforeCacheKey(request, m, context);
    }

    void populateContentScopeFromSite(SiteScopeWrite siteContentScope, Site site, RequestScope requestScope, Model thisModel) {
        pageContentScopePopulator.populateContentScopeFromPage(siteContentScope, site, requestScope);
    }

    Site getSite(Model siteModel) {
        // The site comes from the content model's "_data" attribute; a value that is not a Site
        // throws a ClassCastException.
        return (Site) siteModel.getAttribute("_data");
    }

}
