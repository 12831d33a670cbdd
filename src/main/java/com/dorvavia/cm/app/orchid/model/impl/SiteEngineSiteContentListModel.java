/*
 * Lists the sites referenced from the site engine's sites department whose policy is a Page and
 * that the current user may write. init supplies the default department id only when none is set.
 * getContentIds reads the department's content list through cmServer on every call, filters each
 * referred id by policy type and WRITE permission, and returns null if the content system throws.
 */
package com.dorvavia.cm.app.orchid.model.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.collections.ContentListReadIterator;
import com.dorvavia.cm.util.PermissionFactory;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.siteengine.structure.Page;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Backs a model of a selection list of site engine sites the user may write to.
 */
public class SiteEngineSiteContentListModel extends ContentListModelBase {
    private static String CLASS = SiteEngineSiteContentListModel.class.getName();

    private static Logger logger = Logger.getLogger(CLASS);

    protected ContentId sitesDepartmentContentId;

    @Override
    public void init(OrchidContext oc) {
        super.init(oc);

        if (sitesDepartmentContentId == null) {
            sitesDepartmentContentId = new ExternalContentId("p.siteengine.Sites.d");            
            sitesDepartmentContentId.toString();
        }
    }

    @Override
    public ContentId[] getContentIds() {
        try {
            ContentRead sitesDepartmentContent = cmServer
                    .getContent(sitesDepartmentContentId);
            
            ContentList siteList = sitesDepartmentContent.getContentList();

            ContentListReadIterator siteListIterator = new ContentListReadIterator(
                    siteList);

            ArrayList<ContentId> siteIds = new ArrayList<ContentId>(siteList
                    .size());

            while(siteListIterator.hasNext()) {
                ContentReference cr = siteListIterator.next();

                ContentId contentId = cr.getReferredContentId();

                // The type test runs first, so the permission check is made only for Page
                // policies. A CMException for any one site ends the whole listing with null, not
                // just that site.
                if ((cmServer.getPolicy(contentId) instanceof Page) && (cmServer
                        .checkPermission(contentId, PermissionFactory.create(
                                "WRITE", contentId), false))) {
                    siteIds.add(contentId);
                }
            }

            // The array is sized to the accepted ids. For example, 5 references of which 2 pass
            // both tests give a 2-element array.
            return siteIds.toArray(new ContentId[siteIds.size()]);
        } catch (CMException cme) {
            logger.logp(Level.WARNING, CLASS, "getContentIds",
                    "Could not traverse site content list", cme);

            return null;
        }
    }
}
