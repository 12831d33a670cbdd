package com.dorvavia.cm.search.index;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Iterator;

/**
 * The purpose of the CandidateListModel interface is to make a preliminary candidate list 
 * from event data or other external triggers. For events using a CommitEvent, the
 * default implementation takes the committed version and uses it as the candidate.
 * 
 * The CandidateListModel interface is part of the Index Server framework for client side
 * implementation of index strategies.
 * 
 * Returns an iterator with the list of candidates for indexing
 */
@PublicApi
public interface CandidateListModel
{

	/**
	 * Gets the candidate iterator
	 * 
	 * @param indexContext
	 *            the context
	 * @param trigger
	 *            the trigger
	 * @return the candidate iterator
	 */
    public abstract Iterator getCandidateIterator(IndexContext indexContext,
            Object trigger);
}
