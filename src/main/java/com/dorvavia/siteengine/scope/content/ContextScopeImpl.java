/*
 * Tracks the current site, page and slot scopes during rendering. Site scopes form a chain: each
 * new one takes the previous one as parent and copies its top, so the first one created is the top
 * of every later one. A new page scope replaces the current one but reuses its layout model. Slot
 * scopes live on a list used as a stack: createNewSlotScope pushes, popSlotScope removes the last,
 * and getSlot peeks.
 */
package com.dorvavia.siteengine.scope.content;

import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.model.Model;
import com.dorvavia.model.ModelBase;
import com.dorvavia.model.ModelDomain;
import com.dorvavia.model.ModelWrite;
import com.dorvavia.siteengine.layout.slot.Slot;
import com.dorvavia.siteengine.model.context.PageScope;
import com.dorvavia.siteengine.model.context.SiteScope;
import com.dorvavia.siteengine.model.context.SlotScope;
import com.dorvavia.siteengine.model.request.ContentPath;
import com.dorvavia.siteengine.structure.Page;
import com.dorvavia.siteengine.structure.Site;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class ContextScopeImpl implements ContextScopeWrite
{
    private static final Logger LOG = LogUtil.getLog();

    private SiteScopeImpl siteScope;
    private PageScopeImpl pageScope;
    private List<SlotScope> slotScopes = new ArrayList<SlotScope>();

    public SiteScopeWrite createNewSiteScope(Site site, ContentPath contentPath, Model siteModel) {
        // This must be read before siteScope is replaced below.
        SiteScope currentSiteScope = getSite();

        SiteScopeImpl newSiteScope = new SiteScopeImpl(site, contentPath, siteModel);

        // Example: the first call gets parent null and top itself (A). A second call gets parent A
        // and top A.getTop(), which is A.
        if (currentSiteScope == null) {
            newSiteScope.setParent(null);
            newSiteScope.setTop(newSiteScope);
        } else {
            newSiteScope.setParent(currentSiteScope);
            newSiteScope.setTop(currentSiteScope.getTop());
        }

        siteScope = newSiteScope;

        return newSiteScope;
    }

    public PageScopeWrite createNewPageScope(Page page, ContentPath trailingPath, ContentPath pathAfterPage,
            Model pageModel) {

        PageScope oldPageScope = getPage();

        // Only the first page creates a new ModelBase. Later pages reuse the previous page's
        // layout instance.
        ModelWrite layoutModel = getLayoutModel(oldPageScope, pageModel.getModelDomain());

        pageScope = new PageScopeImpl(page, trailingPath, pathAfterPage, pageModel, layoutModel);

        return pageScope;
    }

    private ModelWrite getLayoutModel(PageScope oldPageScope, ModelDomain domain) {
        ModelWrite layoutScope;
        if (oldPageScope != null) {
            layoutScope = oldPageScope.getLayout();
        } else {
            layoutScope = new ModelBase(domain);
        }
        return layoutScope;
    }

    public SlotScopeWrite createNewSlotScope(Slot slot, Model slotModel) {
        SlotScopeImpl slotScope = new SlotScopeImpl(slot, slotModel);
        slotScopes.add(slotScope);
        return slotScope;
    }

    /**
     * On an empty list lastIndex gives -1 and remove throws IndexOutOfBoundsException, so each pop
     * must follow a matching createNewSlotScope.
     */
    public SlotScope popSlotScope() {
        return slotScopes.remove(lastIndex(slotScopes));
    }

    public SiteScope getSite() {
        return siteScope;
    }

    public PageScope getPage()
    {
        return pageScope;
    }

    public SlotScope getSlot() {
        // An empty stack yields null rather than an exception.
        if (slotScopes.size() > 0) {
            return slotScopes.get(lastIndex(slotScopes));
        } else {
            return null;
        }
    }

    private int lastIndex(List<?> list) {
        return list.size() - 1;
    }
}
