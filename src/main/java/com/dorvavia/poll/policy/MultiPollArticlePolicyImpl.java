package com.dorvavia.poll.policy;

import com.dorvavia.cm.app.policy.DuplicatorPolicy;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.poll.PollUtil;
import com.dorvavia.siteengine.standard.content.ContentBasePolicy;

import java.util.List;

/**
 * An article of the site with several poll questions: its field "questions" (a duplicator of
 * QuestionPolicy elements named "question"), its field "multiPoll" (the MultiPollPolicy that names
 * the poll and reads its results) and its optional field "resultDefinitions".
 */
public class MultiPollArticlePolicyImpl
    extends ContentBasePolicy
    implements MultiPollArticlePolicy
{
    public List getQuestions()
        throws CMException
    {
        return PollUtil.getChildPoliciesFromDuplicator(getQuestionDuplicator(), "question");
    }

    public DuplicatorPolicy getQuestionDuplicator()
        throws CMException
    {
        return (DuplicatorPolicy) getChildPolicy("questions");
    }

    public MultiPollPolicy getMultiPoll()
        throws CMException
    {
        return (MultiPollPolicy) getChildPolicy("multiPoll");
    }

    public ResultDefinitionsPolicy getResultDefinitions()
        throws CMException
    {
        return (ResultDefinitionsPolicy) getChildPolicy("resultDefinitions");
    }
}
