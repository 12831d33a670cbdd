/*
 * Declares what a poll article exposes: its question policy and its single-poll policy.
 */
package com.dorvavia.poll.policy;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface SinglePollArticlePolicy extends Policy {
    
    public QuestionPolicy getQuestion() throws CMException;
    
    public SinglePollPolicy getSinglePoll() throws CMException;

}
