/*
 * Site scope holding the site bean plus links to its parent and top site scopes. The constructor
 * does not set the links. ContextScopeImpl sets them right after construction, so until then
 * getParent and getTop return null.
 */
package com.dorvavia.siteengine.scope.content;

import com.dorvavia.model.Model;
import com.dorvavia.siteengine.model.context.SiteScope;
import com.dorvavia.siteengine.model.request.ContentPath;
import com.dorvavia.siteengine.structure.Site;

public class SiteScopeImpl extends StructureScopeImpl implements SiteScopeWrite
{
    private SiteScope parentSiteContentScope;
    private SiteScope topSiteContenScope;
    private final Site site;

    public SiteScopeImpl(Site site, ContentPath contentPath, Model siteModel)
    {
        super(contentPath, siteModel);
        this.site = site;
    }

    public SiteScope getParent()
    {
        return parentSiteContentScope;
    }

    public SiteScope getTop()
    {
        // For the first site scope created, this returns the scope itself.
        return topSiteContenScope;
    }

    public void setParent(SiteScope parentSiteContenScope)
    {
        this.parentSiteContentScope = parentSiteContenScope;
    }

    public void setTop(SiteScope topSiteContenScope)
    {
        this.topSiteContenScope = topSiteContenScope;
    }

    public Site getBean()
    {
        return site;
    }
}
