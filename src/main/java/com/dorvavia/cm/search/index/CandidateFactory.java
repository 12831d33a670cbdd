package com.dorvavia.cm.search.index;

import com.dorvavia.cm.ContentId;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Interface for creating candidates based on content id and trigger. Functionality for fetching
 * data from Dorvavia and populating the candidate with fields should be placed in classes
 * implementing this interface.
 */
@PublicApi
public interface CandidateFactory
{
    /**
     * Creates a new candidate from a content id and a trigger, including all fields needed or the candidate
     * may return null
     * 
     * @param indexContext the context
     * @param contentId content id
     * @param trigger the trigger that is available when the candidate is created
     * @return the candidate may return null
     */
    public abstract Candidate getCandidate(IndexContext indexContext,
            ContentId contentId, Object trigger);
    
}
