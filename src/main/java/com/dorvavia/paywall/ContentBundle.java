package com.dorvavia.paywall;

import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * A content bundle is a logical group that contains paid content.
 *
 */
@PublicApi
public interface ContentBundle
{
    /**
     * The bundle's name; reading it can fail with a CMException.
     */
    String getName()
        throws CMException;

    /**
     * Returns the content id of this ContentBundle
     */
    VersionedContentId getContentId();
}
