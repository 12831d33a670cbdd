package com.dorvavia.poll.client;

import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.Caller;

import java.util.Map;

/**
 * The class that handles actual Poll logic used by the poll client.
 * Methods for creating votes and lookups of results.
 * <br>
 * An instance can be obtained by using {@link PollClient#getPollManager()}.
 */
@PublicApi
public interface PollManager
{    
    /**
     * Add one or more votes for a set of answers in a question for 
     * a certain single poll.
     * 
     * @param ppid   the Dorvavia Content Id of the poll article
     * @param questionId target question identified by the question policy
     * @param answersString ID:s that represent the answer choices for a question of the poll
     * @return true if vote was registered ok 
     */
    public boolean vote( String ppid, String questionId, String answersString );
    
    /**
     * Batch voting for several questions in a poll. 
     * 
     * @param ppid   the Dorvavia Content Id of the poll article
     * @param questionMap the answers, keyed by question
     * @return true if vote was registered ok
     */
    public boolean vote( String ppid, Map questionMap );

    
    /** Get the number of votes for a certain answer to a question in a poll article
     * 
     * @param ppid           Dorvavia Content Id of the poll article
     * @param questionId     ID of the question in the poll policy
     * @param answerInfoId   ID of the answer inside question
     * @param caller         caller
     * @return votes for the answer
     */
    public int getVotes(String ppid, String questionId, String answerInfoId, Caller caller);
    
    /** Get a number of votes for several answers to a question in a poll article
     * 
     * @param ppid           Dorvavia Content Id of the poll article
     * @param questionId     ID of the question in the poll policy
     * @param answerInfoIds  ID:s of the answers inside question
     * @param caller         caller
     * @return votes for the answers, keyed by answer ID
     */
    public Map getVotes(String ppid, String questionId, String[] answerInfoIds, Caller caller);
}
