/*
 * Holds the settings for a referring-content lookup and runs it against the policy's own content
 * id. The group and component filters, the security-parent flag and the size limit are set from
 * outside, by the listing widget. getReferringContent picks either the full lookup (direct
 * references plus security children) or the direct-only lookup, and then truncates the result to
 * the limit.
 */
package com.dorvavia.cm.app.referringcontent;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyImplBase;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class ReferringContentListingPolicy
    extends PolicyImplBase
{
    private String contentReferenceGroup = null;
    private String contentReferenceComponent = null;
    /**
     * This defaults to true. The listing widget overwrites it from its checkbox before every
     * lookup.
     */
    private boolean includeSecurityParents = true;
    private int referenceListMaxSize =
        ReferringContentUtil.DEFAULT_MAX_REFERENCELISTSIZE;

    public ContentId[] getReferringContent()
        throws CMException
    {
        ContentId[] referrers = null;

        // The full lookup is given the limit so that it can skip gathering security children once
        // the direct references alone reach it.
        if (includeSecurityParents) {
            referrers =
                ReferringContentUtil.getAllReferences(getContentId().getContentId(),
                                                      getCMServer(),
                                                      contentReferenceGroup,
                                                      contentReferenceComponent,
                                                      referenceListMaxSize);
        } else {
            referrers =
                ReferringContentUtil.getAllDirectReferences(getContentId().getContentId(),
                                                            getCMServer(),
                                                            contentReferenceGroup,
                                                            contentReferenceComponent);
        }

        // For example, with a limit of 1024 and 1500 ids returned, only the first 1024 are kept.
        // Because the utility collects ids through a HashMap, which ids survive is not in any set
        // order.
        if (referrers.length > referenceListMaxSize) {
            ContentId[] limitedReferrers = new ContentId[referenceListMaxSize];
            for (int i = 0; i < referenceListMaxSize; ++i) {
                limitedReferrers[i] = referrers[i];
            }

            return limitedReferrers;
        }
        return referrers;
    }

    public String getContentReferenceGroup() {
        return contentReferenceGroup;
    }

    public String getContentReferenceComponent() {
        return contentReferenceComponent;
    }

    public void setContentReferenceGroup(String group) {
        this.contentReferenceGroup = group;
    }

    public void setContentReferenceComponent(String component) {
        this.contentReferenceComponent = component;
    }

    public boolean getIncludeSecurityParents() {
        return includeSecurityParents;
    }

    public void setIncludeSecurityParents(boolean include) {
        includeSecurityParents = include;
    }

    public int getReferenceListMaxSize() {
        return referenceListMaxSize;
    }

    public void setReferenceListMaxSize(int maxSize) {
        referenceListMaxSize = maxSize;
    }
}
