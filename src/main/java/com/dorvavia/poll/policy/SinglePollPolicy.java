/*
 * Produces poll results by asking the question of the parent article for votes, using a poll id
 * derived from this content's id.
 */
package com.dorvavia.poll.policy;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyImplBase;
import com.dorvavia.model.ModelTypeDescription;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class SinglePollPolicy extends PolicyImplBase implements ModelTypeDescription {

    /**
     * For a content id with major 1 and minor 23, the poll id is "poll_1_23".
     */
    public String getPollId() {
        return "poll_" + getContentId().getMajor() + "_" + getContentId().getMinor();
    }
    
    public QuestionPolicy.Value[] getResults() throws CMException {
        return getArticlePolicy().getQuestion().getResults(getPollId());
    }
    
    public long getTotalVoteCount() throws CMException {
        return getArticlePolicy().getQuestion().getTotalVoteCount(getPollId());
    }
    
    /**
     * The parent policy must implement SinglePollArticlePolicy, or this cast fails.
     */
    private SinglePollArticlePolicy getArticlePolicy() {
        return (SinglePollArticlePolicy)getParentPolicy();
    }
    
}
