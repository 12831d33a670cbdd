/*
 * Implements vote reading and multi-answer voting on top of three hooks that subclasses supply:
 * the single vote, getThinManager and getTimeResolution. Reads take the latest time bin group of
 * the "pollanalyzer" analyzer at the subclass's resolution. Each count is then looked up in a bin
 * keyed pollId/questionId/optionId.acc, field "int0". pollStatistics is shared with subclasses,
 * and every access here synchronizes on that object.
 */
package com.dorvavia.poll.client.impl;

import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.poll.client.PollManager;
import com.dorvavia.statistics.thinclient.ThinAnalyzerContext;
import com.dorvavia.statistics.thinclient.ThinManager;
import com.dorvavia.statistics.thinclient.ThinTimeBin;
import com.dorvavia.statistics.thinclient.ThinTimeBinGroup;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.user.server.Caller;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

/** 
 * Implementation of most of PollManager interface.  
 *
 * <p>Subclasses implement one specific PollManager, supplying the
 * voting, the ThinManager and the TimeResolution.</p>
 **/
public abstract class PollManagerBase implements PollManager {

    private static final Logger LOG = LogUtil.getLog();
    
    private static final String CLASS = PollManagerBase.class.getName();
    
    /** The logical id of the ThinAnalyzer that stores poll votings. **/
    private static final String ANALYZER = "pollanalyzer";
    
    /** parameter for pollId **/
    protected static final String POLL_ID_PARAM = "pollId";
    
    /** parameter for questionId **/ 
    protected static final String QUESTION_ID_PARAM = "questionId";
    
    /** parameter for optionId **/ 
    protected static final String OPTION_ID_PARAM = "optionId";
    
    /** The LogMessage type of the poll messages. **/
    protected static final String POLL_LOG_MSG_TYPE = "POLL";
    
    // statistics --------------------------------------
   
    protected PollStatistics pollStatistics = new PollStatistics();

    /** 
     * Store multiple answers for one poll.
     **/
    public boolean vote(String pollId, Map questionAndOptionIds) {
        // The result is true only if every single vote succeeded. A failure does not stop the
        // remaining answers from being voted, and an empty map gives true. Keys and values are
        // cast to String, and a null option id reaches the single vote, which in OldPollManager
        // and PollManagerImpl throws NullPointerException.
        boolean retVal = true;
        for (Iterator iter = questionAndOptionIds.keySet().iterator();
                iter.hasNext();) {
            String questionId = (String)iter.next();
            String optionId = (String)questionAndOptionIds.get(questionId);
            if (!vote(pollId, questionId, optionId)) {
                retVal = false;
            }
        }
        
        return retVal;
    }

    public int getVotes(String pollId, String questionId, String optionId, Caller caller) {
        
        // Each single-option read fetches the latest group afresh.
        ThinTimeBinGroup tbg = getLatestTimeBinGroup(caller);

        return getVotes(tbg, pollId, questionId, optionId);
    }

    /** 
     * Get batched info of votes for many options for one poll.
     **/
    public Map getVotes(String pollId, String questionId, String[] optionIds, Caller caller) {
        
        LOG.entering(CLASS, "getVotes", new Object[] {pollId, questionId, optionIds });
        
        Map results = null;
        
        try {
            results = new HashMap();
            
            // The group is fetched once and reused, so every option's count comes from the same
            // group with one lookup.
            ThinTimeBinGroup tbg = getLatestTimeBinGroup(caller);
            
            for (int o = 0; o < optionIds.length; o++) {
                int votes = getVotes(tbg, pollId, questionId, optionIds[o]);
                
                // A duplicate option id simply overwrites its earlier entry with the same count.
                results.put(optionIds[o], new Integer(votes));
            }
            
            // The last fetched poll id is recorded here even when no bin was found, whereas the
            // private getVotes records it only for an existing bin.
            synchronized (pollStatistics) {
                pollStatistics.setLastPollIdFetched(pollId);
            }
            
            return results;
            
        } finally {
            LOG.exiting(CLASS, "getVotes", results);
        }
    }    
    
    /**
     * Get the latest ThinTimeBinGroup of the poll analyzer.
     **/
    private ThinTimeBinGroup getLatestTimeBinGroup(Caller caller) {
        
        LOG.entering(CLASS, "getLatestTimeBinGroup");
        
        ThinTimeBinGroup retVal = null;
        
        try {
            // The ThinManager from the subclass is used without a null check.
            ThinManager m = getThinManager();
            
            // get analyzer
            ThinAnalyzerContext c = m.getThinAnalyzerContext(ANALYZER);
            
            // get time bin group
            retVal = c.getLatestThinTimeBinGroup(getTimeResolution(), false);
        
            return retVal;
            
        } finally {
            LOG.exiting(CLASS, "getLatestTimeBinGroup", retVal);
        }
    }
    
    /**
     * Get votes from previously retrieved ThinTimeBinGroup.
     **/
    private int getVotes(ThinTimeBinGroup tbg, String pollId, 
            String questionId, String optionId) {
        
        LOG.entering(CLASS, "getVotes", new Object[] {
                tbg, pollId, questionId, optionId });

        int retVal = 0;

        try {
            // For pollId "p1", questionId "q2" and optionId "3", the key is "p1/q2/3.acc".
            String key =
                pollId + '/' +
                questionId + '/' +
                optionId +
                ".acc";

            // Any failure while reading the bin is swallowed, as are a null group and a missing
            // bin, so the count reads as 0 in those cases.
            try {
                if (tbg != null) {
                    ThinTimeBin bin = tbg.getThinTimeBin(key);

                    if (bin != null) {
                        // A non-numeric or missing "int0" value throws inside the inner try before
                        // retVal is assigned, so 0 is returned.
                        retVal = Integer.parseInt(bin.getField("int0"));
                        
                        synchronized (pollStatistics) {
                            pollStatistics.setLastPollIdFetched(pollId);
                        }
                    }
                }
            } catch (Exception ignore) {
            }

            return (retVal);
        } finally {
            LOG.exiting(CLASS, "getVotes", new Integer(retVal));
        } 
    }

    /**
     * Must return true only when the vote was accepted for storage; vote(String, Map) relies on
     * this to compute its result.
     */
    public abstract boolean vote(String pollId, String questionId,
            String optionId);

    protected abstract ThinManager getThinManager();

    protected abstract TimeResolution getTimeResolution();
}
