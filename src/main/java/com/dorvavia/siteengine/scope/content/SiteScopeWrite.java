/*
 * Adds the setters that ContextScopeImpl uses to link a new site scope into the chain.
 */
package com.dorvavia.siteengine.scope.content;

import com.dorvavia.siteengine.model.context.SiteScope;

public interface SiteScopeWrite extends StructureScopeWrite, SiteScope
{
    public void setParent(SiteScope parentSiteContenScope);
    public void setTop(SiteScope topSiteContenScope);
}
