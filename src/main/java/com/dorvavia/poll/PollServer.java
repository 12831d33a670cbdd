/*
 * Static entry points for casting votes and reading vote counts, all sent to one shared
 * PollManager. The manager is installed with setPollManager, or getClient creates an
 * OldPollManager on first use if none has been set. A later setPollManager call replaces it for
 * all following calls. The two single-vote overloads that take a request or a user check their ids
 * for null and log the outcome at FINE. The remaining methods pass their arguments straight to the
 * manager and return its result unchanged.
 */
package com.dorvavia.poll;

import com.dorvavia.poll.client.PollManager;
import com.dorvavia.poll.client.impl.OldPollManager;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.InvalidSessionKeyException;
import com.dorvavia.user.server.PermissionDeniedException;
import com.dorvavia.user.server.User;

import java.rmi.RemoteException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@PublicApi
public class PollServer
{
    private static final String CLASS = PollServer.class.getName();
    private static final Logger LOGGER = Logger.getLogger(CLASS);

    /**
     * Shared by every call; null until setPollManager runs or getClient first creates the default.
     */
    private static PollManager _client;

    /**
     * Never instantiated; every member is static.
     */
    private PollServer()
    {
    }

    /**
     * Sets the PollManager. 
     */
    public static synchronized void setPollManager(PollManager client)
    {
        _client = client;
    }

    /**
     * Returns a reference to the PollManager property of this class. Initializes it
     * if it hasn't been done yet.
     * 
     * @return The PollManager.
     */
    private static PollManager getClient()
    {
        // Created only when nothing has been set, so setPollManager called before first use
        // decides which manager serves all calls.
        if (_client == null)
            _client = new OldPollManager();

        return _client;
    }

    
    public static boolean vote(String pollId, String questionId, String optionId,
            HttpServletRequest req, HttpServletResponse res)
    {
        // Each id is required; a null one fails here, with a message naming it, before the manager
        // is contacted.
        if (pollId == null)
        {
            throw new NullPointerException("No poll id");
        }
        if (questionId == null)
        {
            throw new NullPointerException("No question id");
        }
        if (optionId == null)
        {
            throw new NullPointerException("No option id");
        }

        // The manager's answer is returned as is; false means the vote was not registered, which
        // is logged below.
        boolean voted =  getClient().vote(pollId, questionId, optionId);
        if(!voted)
        {
            // The isLoggable check skips building the message string when FINE is off.
            if(LOGGER.isLoggable(Level.FINE))
            {
                LOGGER.fine("Vote could NOT be registered for surfer. pollId=" + pollId + ", questionId=" + questionId + 
                    ", optionId=" + optionId);
            }
        }
        else
        {
            if(LOGGER.isLoggable(Level.FINE))
            {
                LOGGER.fine("Vote registered for surfer. pollId=" + pollId + ", questionId=" + questionId + 
                    ", optionId=" + optionId);
            }
        }
        return voted;
        
    }

    public static boolean vote(String pollId, String questionId, String optionId, User user, Caller caller)
            throws PermissionDeniedException, InvalidSessionKeyException, RemoteException
    {
        // The user is checked first, so a null user fails even if ids are also null; the manager
        // gets only the three ids, and the user id appears in the log lines.
        if (user == null)
        {
            throw new NullPointerException("No user");
        }
        if (pollId == null)
        {
            throw new NullPointerException("No poll id");
        }
        if (questionId == null)
        {
            throw new NullPointerException("No question id");
        }
        if (optionId == null)
        {
            throw new NullPointerException("No option id");
        }

        boolean voted = getClient().vote(pollId, questionId, optionId);
        if(!voted)
        {
            if(LOGGER.isLoggable(Level.FINE))
            {
                LOGGER.fine("Vote NOT registered for user. pollId=" + pollId + ", questionId=" + questionId + 
                    ", optionId=" + optionId + ", userId=" + user.getUserId());
            }
        }
        else
        {
            if(LOGGER.isLoggable(Level.FINE))
            {
                LOGGER.fine("Vote registered for user. pollId=" + pollId + ", questionId=" + questionId + 
                    ", optionId=" + optionId + ", userId=" + user.getUserId());
            }
        }
        return voted;

    }

    
    
    /**
     * Passes the poll id and map to the manager with no null checks or logging.
     */
    public static boolean vote(String pollId, Map questionAndOptionIds)
    {
        return getClient().vote(pollId, questionAndOptionIds);
    }
    
    /**
     * The same manager call as the checked overloads, without argument checks or logging.
     */
    public static boolean vote(String pollId, String questionId, String optionId)
    {
        return getClient().vote(pollId, questionId, optionId);
    }
    
    
    /**
     * Count for one option as reported by the manager, with the caller passed along.
     */
    public static int getVotes(String pollId, String questionId, String optionId, Caller caller)
    {
    	return getClient().getVotes(pollId, questionId, optionId, caller);
	
    }
        
    /**
     * Counts for several options of one question in one call; the map is whatever the manager
     * returns.
     */
    public static Map getVotes(String pollId, String questionId, String[] optionIds, Caller caller)
    {
    	return getClient().getVotes(pollId, questionId, optionIds, caller);
    
    }
}
