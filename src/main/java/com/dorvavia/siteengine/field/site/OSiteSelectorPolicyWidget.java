package com.dorvavia.siteengine.field.site;

import com.dorvavia.cm.app.widget.OContentTreeSelectPolicyWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.util.ContentFilter;
import com.dorvavia.siteengine.structure.Page;
import com.dorvavia.siteengine.structure.Site;
import com.dorvavia.siteengine.structure.SiteRoot;

/**
 * A policy widget for selecting a site through a tree browser. It will only display contents of type
 * site, site root and page.
 * 
 */
public class OSiteSelectorPolicyWidget extends OContentTreeSelectPolicyWidget {

    /**
     * Creates a content filter that only displays the contents that are Site, SiteRoot and Page.
     */
    @Override
    protected ContentFilter createSelectableContentFilter() {
        final ContentFilter superFilter = super.createSelectableContentFilter();
        return new ContentFilter() {

            @Override
            public boolean accept(ContentRead content) {
                // The inherited filter runs first, so this one only narrows it. Content it rejects
                // never has its policy loaded.
                if (superFilter.accept(content)) {
                    try {
                        PolicyCMServer cmServer = getContentSession().getPolicyCMServer();
                        Policy policy = cmServer.getPolicy(content.getContentId());
                        return (policy instanceof Site || policy instanceof SiteRoot || policy instanceof Page);
                    } catch (CMException e) {
                        // Content whose policy cannot be loaded is hidden, so one bad item does
                        // not break the whole tree.
                        return false;
                    }
                } else {
                    return false;
                }
            }
        };
    }

}
