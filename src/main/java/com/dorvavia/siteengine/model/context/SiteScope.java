/*
 * Site scope with links to its parent and top site scopes and the site bean.
 */
package com.dorvavia.siteengine.model.context;

import com.dorvavia.siteengine.structure.Site;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface SiteScope extends StructureScope
{
    SiteScope getParent();
    SiteScope getTop();    
    Site getBean();
}
