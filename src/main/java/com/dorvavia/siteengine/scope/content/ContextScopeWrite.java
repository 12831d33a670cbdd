/*
 * Write side of the context scope: factory methods that create a new site, page or slot scope,
 * make it current in the implementation, and return it in writable form.
 */
package com.dorvavia.siteengine.scope.content;

import com.dorvavia.model.Model;
import com.dorvavia.siteengine.layout.slot.Slot;
import com.dorvavia.siteengine.model.context.ContextScope;
import com.dorvavia.siteengine.model.request.ContentPath;
import com.dorvavia.siteengine.structure.Page;
import com.dorvavia.siteengine.structure.Site;

public interface ContextScopeWrite extends ContextScope
{

    public SiteScopeWrite createNewSiteScope(Site site, ContentPath contentPath, Model siteModel);

    public PageScopeWrite createNewPageScope(Page page, ContentPath trailingPath, ContentPath pathAfterPage,
            Model pageModel);

    public SlotScopeWrite createNewSlotScope(Slot slot, Model slotModel);
}
