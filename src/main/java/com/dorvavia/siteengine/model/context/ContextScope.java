/*
 * Gives access to the site, page and slot scopes of one context.
 */
package com.dorvavia.siteengine.model.context;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface ContextScope
{
    SiteScope getSite();
    PageScope getPage();
    SlotScope getSlot();    
}
