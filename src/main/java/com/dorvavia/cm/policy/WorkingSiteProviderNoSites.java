/*
 * Fallback WorkingSitesProvider that reports no working sites, returning one shared empty array.
 */
package com.dorvavia.cm.policy;

import com.dorvavia.cm.ContentId;

class WorkingSiteProviderNoSites implements WorkingSitesProvider
{
    private static final ContentId[] EMPTY_CONTENT_ID_ARRAY = new ContentId[0];

    public ContentId[] getWorkingSites() {
        return EMPTY_CONTENT_ID_ARRAY;
    }
}
