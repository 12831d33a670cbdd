/*
 * Tracks one respondent's progress through a multi-question poll. It holds the zero-based index
 * into the policy's question list and a map of the answers collected so far. Callers move the
 * index with incrementCurrentQuestionNumber and read the matching QuestionPolicy through
 * getCurrentQuestion.
 */
package com.dorvavia.poll;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.poll.policy.MultiPollArticlePolicy;
import com.dorvavia.poll.policy.QuestionPolicy;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@PublicApi
public class MultiPollSessionState
{
    private int currentQuestionNumber;
    /**
     * Returned and replaced without copying, so callers read and change this very map.
     */
    private Map collectedAnswers = new HashMap();

    private MultiPollArticlePolicy policy;

    public MultiPollSessionState(MultiPollArticlePolicy policy)
    {
        this.policy = policy;
    }

    public MultiPollArticlePolicy getPolicy()
    {
        return policy;
    }

    public int getCurrentQuestionNumber()
    {
        return currentQuestionNumber;
    }

    public void setCurrentQuestionNumber(int currentQuestionNumber)
    {
        this.currentQuestionNumber = currentQuestionNumber;
    }

    public Map getCollectedAnswers()
    {
        return collectedAnswers;
    }

    public void setCollectedAnswers(Map collectedAnswers)
    {
        this.collectedAnswers = collectedAnswers;
    }
    
    public void incrementCurrentQuestionNumber(int step)
    {
        // A negative step moves back; the index is not range-checked here, so a bad value shows up
        // later in getCurrentQuestion.
        setCurrentQuestionNumber(getCurrentQuestionNumber() + step);
    }
    
    public boolean getIsOnLastQuestion() throws CMException
    {
        // With 3 questions this is true only at index 2.
        return getCurrentQuestionNumber() == policy.getQuestions().size() -1;
    }
    
    public QuestionPolicy getCurrentQuestion() throws CMException
    {
        List questions = policy.getQuestions(); 
        // A null list or an index at or past the size, such as 3 with 3 questions, ends in the
        // IllegalStateException below.
        if(questions != null && questions.size() > currentQuestionNumber)
        {
            return (QuestionPolicy) questions.get(currentQuestionNumber);
        }
        throw new IllegalStateException("Failed to get question with index " + currentQuestionNumber);
        

    }

}
