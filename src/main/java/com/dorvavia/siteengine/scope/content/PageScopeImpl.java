/*
 * Page scope holding the page bean, its layout model, and the path left after the page. The
 * content path and page model are kept by StructureScopeImpl. The layout model is passed in and
 * may be the same instance as the previous page's.
 */
package com.dorvavia.siteengine.scope.content;

import com.dorvavia.model.Model;
import com.dorvavia.model.ModelWrite;
import com.dorvavia.siteengine.model.request.ContentPath;
import com.dorvavia.siteengine.structure.Page;

public class PageScopeImpl extends StructureScopeImpl implements PageScopeWrite
{
    private final ModelWrite layout;
    private final Page page;
    private final ContentPath pathAfterPage;

    /**
     * ContextScopeImpl passes its trailingPath argument as contentPath.
     */
    public PageScopeImpl(Page page,
                  ContentPath contentPath,
                  ContentPath pathAfterPage,
                  Model pageModel,
                  ModelWrite layout)
    {
        super(contentPath, pageModel);
        this.pathAfterPage = pathAfterPage;
        this.page = page;
        this.layout = layout;
    }

    public ModelWrite getLayout()
    {
        return layout;
    }

    public Page getBean()
    {
        return page;
    }

    public ContentPath getPathAfterPage()
    {
        return pathAfterPage;
    }
}
