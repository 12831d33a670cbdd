package com.dorvavia.siteengine.structure;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.OutputTemplate;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.policy.DefaultSecurityParent;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface Page extends DefaultSecurityParent {

    /**
     * @return the feeds that are represented in the page.
     */
    public ContentList getFeeds();

    public String getName();

    public ContentList getSubPages();

    /**
     * @return style sheets represented in the page.
     */
    public ContentList getStyleSheets();

    /**
     * Checks the submodel with the given name if it is a layout and returns
     * its output template.
     * @param name the name of the submodel that is a layout submodel.
     * @return the submodels output template.
     */
    public OutputTemplate getLayoutOutputTemplate(String name) throws CMException;

    public Policy getSelectedPageLayout() throws CMException;

    /**
     * PageController applies this value only when it is zero or more. A negative value leaves the
     * render cache time unchanged.
     */
    public long getSelectedCacheTime() throws CMException;
}
