package com.dorvavia.cm.changes;

import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.CMException;

import java.util.List;

/**
 * Returns content versions committed after the given time; CMChangesProviderSE passes the time
 * straight to a committed-time search.
 */
public interface CMChangesProvider {
    /**
     * Get a list of changed contents after the given commitTime.
     */
    List<VersionedContentId> getChangedContents(long commitTime) throws CMException;
}
