package com.dorvavia.cm.search.index.impl.catchup;

import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.changes.CMChangesProvider;
import com.dorvavia.cm.search.index.impl.IndexInfo;
import com.dorvavia.cm.search.index.impl.QueueContentsForIndexing;
import com.dorvavia.common.lang.TimeUtil;
import com.dorvavia.common.logging.LogUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Catches up all indices by asking all indices for their latest commit time,
 * working out a time to start from and fetching all changes made since then from the CMChangesProvider.
 * These changes are enqueued for indexing.
 */
public class CatchUpMultipleIndexService {
    private static final Logger LOG = LogUtil.getLog();

	/**
	 * Extra time (five minutes) to go back from the newest commit time when catching up.
	 */
	final static long EXTRA_CATCH_UP_TO_BE_SAFE_TIME = 5 * 60 * 1000L;
	
	private final Iterable<IndexInfo> _indexInfos;
	private final CMChangesProvider _cmChangesProvider;
	
	/**
	 * Just to queue them up for indexing. 
	 */
	private final QueueContentsForIndexing _queueContentsForIndexing;
		
	public CatchUpMultipleIndexService(List<IndexInfo> indexInfos, QueueContentsForIndexing queueContentsForIndexing, CMChangesProvider cmChangesProvider) {
		_indexInfos =  indexInfos;
		_queueContentsForIndexing = queueContentsForIndexing;
		_cmChangesProvider = cmChangesProvider;
	}

	
	/**
	 * Enqueue versioned content ids for indexing for all changes made since the given time.
	 * Nothing is done when the time is -1 (no commit time found).
	 */
	public void catchUp(long fromTime) throws Exception {
        
		// Any value of -1 or lower skips the catch up. getTimeToCatchUpFrom returns -1 when every
		// index reports -1 as its latest commit time.
		if(fromTime > -1) {
            LOG.info("Catching up changes from approved time: " + TimeUtil.toString(fromTime));
           				
		    List<VersionedContentId> changedContents= _cmChangesProvider.getChangedContents(fromTime);

		    LOG.info("Found " + changedContents.size() + " changes to catch up.");                        

		    // The guard keeps the list from being walked when FINER logging is off.
		    if (LOG.isLoggable(Level.FINER)) {
		        for(VersionedContentId versionedContentId: changedContents) {
		            LOG.log(Level.FINER, "Missing content: " + versionedContentId.getContentIdString());
		        }
		    }	    

	        // this will queue up the ids for indexing.
		    _queueContentsForIndexing.queueContentIds(changedContents);

		} else {
			LOG.info("Catch up skipped. Could not find the timestamp from where to start (all indices empty).");
		}
	}
	
	/**
	 * Finds the time to start a catch up from.
	 *
	 * For each index the latest commit time is read. The result is the newest of these times
	 * moved back by {@link #EXTRA_CATCH_UP_TO_BE_SAFE_TIME}, but never earlier than the oldest
	 * latest commit time of any index.
	 */
	public long getTimeToCatchUpFrom() throws Exception {

		// Example: latest commit times 10:00 and 10:03 give max(9:58, 10:00) = 10:00. Times 10:00
		// and 10:20 give max(10:15, 10:00) = 10:15.
		long fromTime = -1;
		
		// Starts at Long.MAX_VALUE so the first index always sets the minimum. With no indices the
		// method returns Long.MAX_VALUE, not -1.
		long safeFromTime = Long.MAX_VALUE;
		
        for (IndexInfo indexInfo: _indexInfos) {
        	
        	long timeToCatchUpFrom = indexInfo.findLatestCommitTime();

        	safeFromTime = Math.min(safeFromTime, timeToCatchUpFrom);
        	
        	// lets to a catch up based on the time from the index with the newest content,
        	// but be safe and go a little bit extra back from it:
        	fromTime = Math.max(fromTime, timeToCatchUpFrom - EXTRA_CATCH_UP_TO_BE_SAFE_TIME);
    	}

        return Math.max(fromTime, safeFromTime); 
 	}
}
