package com.dorvavia.cm.search.index;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.event.RemoveEvent;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Candidate factory with basic functionality that can be extended to fill in custom heuristics
 * and rules.
 */

@PublicApi
public class StandardCandidateFactory implements CandidateFactory {
    private static String CLASS = StandardCandidateFactory.class.getName();
    private static Logger logger = Logger.getLogger(CLASS);
    
    private int[] validMajors;
    private int validVersion;

    /**
     * @param validMajors Only content having these majors is considered
     * to be a candidate.
     * @param validVersion The content version to index.
     */
    public StandardCandidateFactory(int[] validMajors, int validVersion) {
    	this.validMajors = validMajors;
    	this.validVersion = validVersion;
    }
    
    /**
     * Returns null when the major is not listed, when a remove event names a version other than
     * the indexed one, or when anything throws.
     */
    public Candidate getCandidate(IndexContext indexContext, ContentId contentId,
            Object trigger) {
    	boolean majorValid = false;
    	// Linear scan; an empty validMajors array rejects every content id.
    	for (int i = 0; i < validMajors.length; i++) {
    		if (validMajors[i] == contentId.getMajor()) {
    			majorValid = true;
    			break;
    		}
    	}
    	
    	if (!majorValid) {
    		return null;
    	}

        try {
            // Assume searchable by default in all contexts apart from remove.

            Candidate candidate = new Candidate(contentId, trigger);

            boolean searchable;
            
            if (trigger instanceof RemoveEvent) {
                // Remove event - ensure this is the currently indexed version of
                // the content.
                
                VersionedContentId indexedId =
                    indexContext.getIndexedContentId(candidate);
                
                if (!contentId.equals(indexedId)) {
                    // This is not the currently indexed version -
                    // abort this candidate.
                    
                    return null;
                }
                
                // A remove produces a candidate that is not searchable, so that the indexed
                // version is taken out.
                searchable = false;
            } else {
                searchable = true;
            }
            
            candidate.setSearchable(searchable);

            return candidate;
        } catch (Exception e) {
            logger.logp(Level.WARNING, StandardCandidateFactory.class.getName(),
                "getCandidate", "Could not determine searchability for " +
                contentId, e);
            
            return null;
        }
    }
}
