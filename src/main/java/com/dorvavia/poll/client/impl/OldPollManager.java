/*
 * Registers poll votes by enqueuing a "POLL" log message on the "PollMessageServer" application
 * module, and gives PollManagerBase the ThinManager and TimeResolution it needs to read vote
 * counts. The ThinManager (module "PollThinManager") and the TimeResolution are looked up on first
 * use and cached in fields. Both lazy getters are synchronized, so concurrent first calls build a
 * single instance. The resolution comes from the "timeresolution" key of the "pollthinmanager"
 * config; a missing config, a missing key or a spec that cannot be parsed all fall back to the
 * same fixed resolution.
 */
package com.dorvavia.poll.client.impl;

import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.pear.ApplicationFactory;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.statistics.message.MessageServer;
import com.dorvavia.statistics.message.logging.LogMsgBase;
import com.dorvavia.statistics.thinclient.ThinManager;
import com.dorvavia.statistics.time.TimeResolution;

import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OldPollManager extends PollManagerBase {

    private final static Logger LOG = LogUtil.getLog();
   
    private final static String CLASS = OldPollManager.class.getName();

    private ThinManager _thinManager;

    private TimeResolution _timeResolution;
    
    /**
     * Only a non-null module is cached; if the lookup returns null, the next call looks it up
     * again.
     */
    protected synchronized ThinManager getThinManager() {
        if(_thinManager == null) {
            _thinManager = (ThinManager) 
                ApplicationFactory.getApplication().getModule("PollThinManager");
        }
        
        return _thinManager;
    }
    
    /**
     * All three ids are checked before anything is enqueued. The result is true only when a
     * message server exists and accepts the message. Exceptions from enqueueMessage are not caught
     * here, and pollStatistics is not updated.
     */
    public boolean vote(String pollId, String questionId, 
                        String optionId) {
    
        boolean successfulVote = false;
        
        if(pollId == null) {
            throw new NullPointerException("No poll id");
        }
        
        if(questionId == null) {
            throw new NullPointerException("No question id");
        }
        
        if(optionId == null) {
            throw new NullPointerException("No option id");
        }
        
        // The message server is looked up on every vote rather than cached, so a module registered
        // later is picked up.
        MessageServer consumer = getMessageServer();
               
        if(consumer != null) {
            LogMsgBase msg = new LogMsgBase(POLL_LOG_MSG_TYPE);
            msg.setField(POLL_ID_PARAM, pollId);
            msg.setField(QUESTION_ID_PARAM, questionId);
            msg.setField(OPTION_ID_PARAM, optionId);
        
            successfulVote = consumer.enqueueMessage(msg);
            
            if(successfulVote) {
                LOG.fine("Vote registered. pollId=" + pollId + ", questionId=" + questionId + ", optionId=" + optionId);
            } else {
                LOG.fine("Could not store vote. pollId=" + pollId + ", questionId=" + questionId + ", optionId=" + optionId);
            }
          
        } else {
            LOG.warning("No consumer found!");
        }
        
        return successfulVote;
    }

    protected MessageServer getMessageServer() {
        MessageServer consumer = (MessageServer) ApplicationFactory.getApplication().
            getModule("PollMessageServer");
        return consumer;
    }
    
    protected synchronized TimeResolution getTimeResolution() {
        if(_timeResolution == null) {
            ConfigRead config = ApplicationFactory.
                getApplication().getConfig("pollthinmanager");
            
            // The calendar is fetched before the config is checked, so every path, including the
            // fallbacks, depends on getThinManager() and uses its calendar.
            Calendar calendar = getThinManager().getCalendar();
                   
            if(config != null) {
                String spec = config.getString("timeresolution", false);
                
                if(spec != null) {
                    try {
                        _timeResolution = TimeResolution.
                            createTimeResolution(spec, calendar);

                        LOG.logp(Level.CONFIG, CLASS, "getTimeResolution", 
                                 "Time bin resolution " + _timeResolution);
                        
                        return _timeResolution;
                        
                    } catch(IllegalArgumentException e) {
                        // The exception is attached to the warning so the bad spec can be
                        // diagnosed; the resolution is still cached, so the spec is not parsed
                        // again.
                        LOG.logp(Level.WARNING, CLASS, "getTimeResolution", 
                                 "Could not get time bin size, defaulting to MINUTE", e);
                        _timeResolution = new TimeResolution(2, calendar);
                        return _timeResolution;
                    }
                }
            }
        
            // Reached when the config or its "timeresolution" key is absent.
            LOG.logp(Level.WARNING, CLASS, "getTimeResolution", 
                     "Could not get time resolution, defaulting to MINUTE");
            _timeResolution = new TimeResolution(2, calendar);
        }
        
        return _timeResolution;
    }
}
