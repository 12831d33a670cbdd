package com.dorvavia.poll.client.impl;

/** 
 * Statistics for Poll.
 * <p>Just a bunch of statistics, keeping track of stuff like the last time
 * a vote was registered, the last poll id fetched etc.</p>
 **/
public class PollStatistics {

    /**
     * Number of votes (i.e.: calls to PollManager.vote()) successfully
     * put into the message queue.
     **/
    private int _successfulVotesCount = 0;

    /**
     * Number of votes for which putting 
     * the data into the message queue was not successful.
     **/
    private int _unsuccessfulVotesCount = 0;

    /** 
     * The (message time) time for the last 'successful vote'.
     * 0 time, if never.
     **/
    private long _successfulVotesCountLastTime = 0;
    
    /** 
     * The (message time) time for the last 'unsuccessful vote'.
     * 0 if never.
     **/  
    private long _unsuccessfulVotesCountLastTime = 0;
   
    /**
     * The id of the poll last fetched.
     **/
    private String _lastPollIdFetched = "<none fetched>";

    /**
     * Constructor.
     */
    public PollStatistics() {
        // Holds no locks of its own. Callers synchronize on the instance, as PollManagerBase and
        // PollManagerImpl do.
        super();
    }

    /** 
     * Set the time for the last time a vote was stored 
     * into the queue. 
     **/
    public void setSuccessfulVotesCountLastTime(long successfulVotesCountLastTime) {
        // PollManagerImpl passes the LogMsgBase message time here, or 0 when no message was built.
        this._successfulVotesCountLastTime = successfulVotesCountLastTime;
    }
    
    /** 
     * Get the time for the last time a vote was stored into 
     * the message queue. 
     **/
    public long getSuccessfulVotesCountLastTime() {
        return _successfulVotesCountLastTime;
    }
    
    /** 
     * Update the time for the last unsuccessful vote.
     **/
    public void setUnsuccessfulVotesCountLastTime(long unsuccessfulVotesCountLastTime) {
        this._unsuccessfulVotesCountLastTime = unsuccessfulVotesCountLastTime;
    }
    
    /** 
     * Retrieves the message time of the last unsuccessful vote. 
     **/
    public long getUnsuccessfulVotesCountLastTime() {
        return _unsuccessfulVotesCountLastTime;
    }

    /** 
     * Set number of votes successfully stored in the queue.
     **/
    public void setSuccessfulVotesCount(int successfulVotesCount) {
        this._successfulVotesCount = successfulVotesCount;
    }
    
    /** 
     * Get number of votes successfully stored in the queue.
     **/
    public int getSuccessfulVotesCount() {
        return _successfulVotesCount;
    }
    
    /** 
     * Set number of unsuccessful votes.
     **/
    public void setUnsuccessfulVotesCount(int unsuccessfulVotesCount) {
        this._unsuccessfulVotesCount = unsuccessfulVotesCount;
    }
    
    /** 
     * Get number of unsuccessful votes.
     **/
    public int getUnsuccessfulVotesCount() {
        return _unsuccessfulVotesCount;
    }
    
    public void incrementSuccessfulVotesCount() {
        // Not atomic, so callers must hold the instance lock. An int counter wraps to a negative
        // value after Integer.MAX_VALUE increments.
        _successfulVotesCount++;
    }
    
    public void incrementUnsuccessfulVotesCount() {
        _unsuccessfulVotesCount++;
    }
    
    /**
     * Set the id of the poll last requested.
     **/
    public void setLastPollIdFetched(String lastPollIdFetched) {
        this._lastPollIdFetched = lastPollIdFetched;
    }
    
    /**
     * Get id of the poll last requested.
     **/
    public String getLastPollIdFetched() {
        return _lastPollIdFetched;
    }    
}
