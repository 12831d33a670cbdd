/*
 * Extends the structure scope for a page with its writable layout model, its page bean and the
 * content path that follows the page.
 */
package com.dorvavia.siteengine.model.context;

import com.dorvavia.model.ModelWrite;
import com.dorvavia.siteengine.model.request.ContentPath;
import com.dorvavia.siteengine.structure.Page;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface PageScope extends StructureScope
{
    public ModelWrite getLayout();
    public Page getBean();
    public ContentPath getPathAfterPage();
}
