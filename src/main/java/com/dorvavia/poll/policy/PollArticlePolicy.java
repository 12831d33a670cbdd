package com.dorvavia.poll.policy;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.siteengine.standard.content.ContentBasePolicy;

/**
 * An article of the site with a poll: its field "question" (a QuestionPolicy with its answer
 * options) and its field "poll" (the SinglePollPolicy that names the poll and reads its results).
 */
public class PollArticlePolicy
    extends ContentBasePolicy
    implements SinglePollArticlePolicy
{
    public QuestionPolicy getQuestion()
        throws CMException
    {
        return (QuestionPolicy) getChildPolicy("question");
    }

    public SinglePollPolicy getSinglePoll()
        throws CMException
    {
        return (SinglePollPolicy) getChildPolicy("poll");
    }
}
