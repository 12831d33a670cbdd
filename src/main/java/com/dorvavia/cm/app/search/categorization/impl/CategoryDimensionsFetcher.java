/*
 * Resolves a content list into the category dimensions it refers to, following nested lists. Each
 * referenced content is loaded as a policy. A CategoryDimension is collected directly, a
 * CategoryDimensionListProvider has its own content list resolved by a recursive call and merged
 * in, and any other policy type is ignored.
 */
package com.dorvavia.cm.app.search.categorization.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.app.search.categorization.CategoryDimensionListProvider;
import com.dorvavia.cm.app.search.categorization.dimension.CategoryDimension;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentOperationFailedException;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.common.logging.LogUtil;

import java.util.LinkedHashSet;
import java.util.ListIterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CategoryDimensionsFetcher {
    private static final Logger LOG = LogUtil.getLog();

    /**
     * Given a Content list that can contain CategoryDimensionListProvider(s)
     * these will be resolved and the top level CategoryDimension(s) added to 
     * the returning Set.
     */
    public Set<CategoryDimension> getCategoryDimensions(ContentList contentList, PolicyCMServer cmServer) throws CMException {
        ListIterator<ContentReference> categoryDimensionList = contentList.getListIterator();
        // The LinkedHashSet keeps first-seen order and drops a dimension already collected, so a
        // dimension reachable from two lists appears once, at its earliest position.
        Set<CategoryDimension> categoryDimensions = new LinkedHashSet<CategoryDimension> ();
        
        while (categoryDimensionList.hasNext()) {
            ContentId referredContentId = categoryDimensionList.next().getReferredContentId();
            try {
                Policy policy = cmServer.getPolicy(referredContentId);
                if (policy instanceof CategoryDimension) {
                    categoryDimensions.add((CategoryDimension) policy);
                } else if (policy instanceof CategoryDimensionListProvider) {
                    ContentList subProvider = 
                            ((CategoryDimensionListProvider) policy).getCategoryDimensions();
                    categoryDimensions.addAll(getCategoryDimensions(subProvider, cmServer));
                }
            } catch (ContentOperationFailedException e) {
                // Content that cannot be loaded is logged at FINE and skipped, so one missing
                // reference does not stop resolution of the rest of the list.
                LOG.log(Level.FINE, "Content not found '" + referredContentId.getContentIdString() + "'", e);
            }
        }
        
        return categoryDimensions;
    }
}
