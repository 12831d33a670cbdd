package com.dorvavia.siteengine.dispatcher;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.policy.ContentIdProvider;

/**
 * Represents the default root or root for all sites. This is the content
 * folder where the navigation tree starts. This class returns an external id
 * defined in the constant DEFAULT_SITE_ROOT_EXTERNAL_CONTENT_ID.
 */
public class ContentIdProviderDefaultSiteRoot implements ContentIdProvider
{

    // The default site root
    private static final ExternalContentId DEFAULT_SITE_ROOT_EXTERNAL_CONTENT_ID = new ExternalContentId(
        "p.siteengine.Sites.d");

    public ContentId getContentId()
    {
        // Always returns the same shared constant instance, so every call yields the identical id
        // object.
        return DEFAULT_SITE_ROOT_EXTERNAL_CONTENT_ID;
    }

}
