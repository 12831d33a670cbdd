package com.dorvavia.siteengine.structure;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.siteengine.resource.Resources;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Map;

/**
 * A Site is a Page with a few additional properties. A site is the root of a
 * tree of Pages.
 */
@PublicApi
public interface Site extends Page {
    public Alias getMainAlias() throws CMException;

    /**
     * Redeclared without a throws clause, so callers holding a Site need not handle checked
     * exceptions from this method.
     */
    @Override
    public ContentList getStyleSheets();

    public Resources getResources();

    /**
     * @return the web aliases of this site
     * @throws CMException
     */
    public Map getWebAliases() throws CMException;
}
