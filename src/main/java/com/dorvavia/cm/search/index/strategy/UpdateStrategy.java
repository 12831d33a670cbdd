package com.dorvavia.cm.search.index.strategy;

import com.dorvavia.cm.search.index.Candidate;
import com.dorvavia.cm.search.index.IndexContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Strategy for updating documents.
 * 
 * When indexing changes for a document that's already indexed, the document
 * can either be deleted and recreated (with doDelete and doInsert = true), or
 * only recreated (with doInsert = true).
 */
@PublicApi
public interface UpdateStrategy {
    /**
     * Checks if deletion should take place
     */
    public boolean doDelete(IndexContext indexContext, Candidate candidate);

    /**
     * Checks if insertion should take place
     */
    public boolean doInsert(IndexContext indexContext, Candidate candidate);
}
