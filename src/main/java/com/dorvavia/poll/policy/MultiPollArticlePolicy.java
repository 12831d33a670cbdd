/*
 * Article-level policy interface giving access to the questions, their duplicator, the multi-poll
 * policy and the result definitions. MultiPollPolicy casts its parent policy to this type.
 */
package com.dorvavia.poll.policy;

import com.dorvavia.cm.app.policy.DuplicatorPolicy;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.List;

/** 
 * Policy for Articles that contain Multiple poll-questions.
 *  
 **/
@PublicApi
public interface MultiPollArticlePolicy extends Policy {
    
    /**
     * MultiPollPolicy casts each element of this list to QuestionPolicy.
     */
    List getQuestions() throws CMException;
    
    /**
     * Get the duplicatorpolicy for questions.
     */
    DuplicatorPolicy getQuestionDuplicator() throws CMException;
    
    MultiPollPolicy getMultiPoll() throws CMException;
    
    ResultDefinitionsPolicy getResultDefinitions() throws CMException;
}
