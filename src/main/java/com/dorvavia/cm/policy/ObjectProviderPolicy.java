/*
 * Fetches the policy for a fixed content id from a PolicyCMServer on each fetch call, cast
 * unchecked to T.
 */
package com.dorvavia.cm.policy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.common.cache.ObjectProvider;
import com.dorvavia.common.cache.UnableToFetchObjectException;

/**
 * Provides the policy for a given content id, fetched from the policy CM server.
 */
public class ObjectProviderPolicy<T> implements ObjectProvider<T> {
    private final PolicyCMServer cmServer;
    private final ContentId contentId;

    public ObjectProviderPolicy(PolicyCMServer cmServer, ContentId contentId) {
        this.cmServer = cmServer;
        this.contentId = contentId;
    }

    @Override
    public T fetch() {
        try {
            return (T) cmServer.getPolicy(contentId);
        } catch (CMException e) {
            // CMException is wrapped as the cause of UnableToFetchObjectException, so fetch
            // declares no checked exception.
            throw new UnableToFetchObjectException(e);
        }
    }
}
