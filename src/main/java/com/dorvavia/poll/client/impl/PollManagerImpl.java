/*
 * Stores votes through an injected ThinRemoteSupport and reads counts through the injected
 * ThinManager and TimeResolution via PollManagerBase. All three collaborators are set once in the
 * constructor. Every vote that passes the null checks is counted in pollStatistics as either
 * successful or unsuccessful, together with its message time.
 */
package com.dorvavia.poll.client.impl;

import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.statistics.message.logging.LogMsgBase;
import com.dorvavia.statistics.thinclient.ThinManager;
import com.dorvavia.statistics.thinclient.impl.ThinRemoteSupport;
import com.dorvavia.statistics.time.TimeResolution;

import java.util.logging.Level;
import java.util.logging.Logger;

/** 
 * A PollManager for storing poll votes remotely. 
 **/
public class PollManagerImpl extends PollManagerBase {

    private final static Logger LOG = LogUtil.getLog();
    
    private ThinManager _thinManager;

    private TimeResolution _timeResolution;

    // Used to enqueue the poll messages.
    private ThinRemoteSupport _thinRemoteSupport;

    /** 
     * Constructs this PollManager with the services needed.
     * 
     * <p>If the thinRemoteSupport is null, voting functionality is unavailable.
     * If the thinManager is null, any attempt to get votes is
     * unsuccessful.</p>
     **/ 
    public PollManagerImpl(ThinManager manager, TimeResolution resolution,
            ThinRemoteSupport remoteSupport) {
        this._thinManager = manager;
        this._timeResolution = resolution;
        this._thinRemoteSupport = remoteSupport;
    }

    /**
     * @see com.dorvavia.poll.client.PollManager#vote(java.lang.String, java.lang.String, java.lang.String)
     * 
     * @throws java.lang.NullPointerException Thrown, if the pollId, questionId or optionId is null.
     */
    @Override
    public boolean vote(String pollId, String questionId, String optionId) {
    
        boolean successfulVote = false;
        // Stays 0 when there is no remote support, so such a failure is recorded with time 0.
        long messageTime = 0;
        
        if (pollId == null) {
            throw new NullPointerException("No poll id");
        }
        
        if (questionId == null) {
            throw new NullPointerException("No question id");
        }
        
        if (optionId == null) {
            throw new NullPointerException("No option id");
        }

        if (_thinRemoteSupport != null) {
            LogMsgBase msg = new LogMsgBase(POLL_LOG_MSG_TYPE);
            msg.setField(POLL_ID_PARAM, pollId);
            msg.setField(QUESTION_ID_PARAM, questionId);
            msg.setField(OPTION_ID_PARAM, optionId);
            
            // The time is taken from the message before enqueuing, so it is the message's own
            // time, not the time of the enqueue.
            messageTime = msg.getTime();
            
            // An exception from enqueueMessage is logged and the vote counts as unsuccessful
            // instead of propagating to the caller.
            try {
                successfulVote = _thinRemoteSupport.enqueueMessage(msg);

                if (successfulVote) {
                    LOG.fine("Vote registered. pollId=" + pollId + ", questionId=" + questionId
                            + ", optionId=" + optionId);
                } else {
                    LOG.fine("Could not store vote. pollId=" + pollId + ", questionId=" + questionId
                            + ", optionId=" + optionId);
                }
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Could not store vote. pollId=" + pollId + ", questionId="
                        + questionId + ", optionId=" + optionId, e);
            }
        } else {
            LOG.warning("No consumer found!");
        }

        // Locking pollStatistics keeps each count and its time updated together, using the same
        // lock the base class takes.
        synchronized (pollStatistics) {
            if (successfulVote) {
                pollStatistics.incrementSuccessfulVotesCount();
                pollStatistics.setSuccessfulVotesCountLastTime(messageTime);
            } else {
                pollStatistics.incrementUnsuccessfulVotesCount();
                pollStatistics.setUnsuccessfulVotesCountLastTime(messageTime);
            }
        }
        
        return successfulVote;
    }

    /**
     * Get poll statistics.
     * @return PollStatistics Poll statistics such as number of votes...  
     */
    public PollStatistics getStatistics() {
        // Returns the shared live object; readers wanting a consistent count and time should
        // synchronize on it, as this class does.
        return pollStatistics;
    }

    protected synchronized ThinManager getThinManager() {
        return _thinManager;
    }

    protected synchronized TimeResolution getTimeResolution() {
        return _timeResolution;
    }
}
