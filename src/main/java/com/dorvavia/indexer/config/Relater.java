package com.dorvavia.indexer.config;

import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;

/** 
 * A provider of related documents.  If the search mapping specifies a relater,
 * this service provider is called for other documents to index at
 * the same time as each modified document.
 */
public interface Relater {
    /**
     * A shared zero-length result for implementations that have nothing to add.
     */
    public static final VersionedContentId[] NOTHING = new VersionedContentId[] {};

    public VersionedContentId[] getRelated(Policy target) throws CMException;
}
