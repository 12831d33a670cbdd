package com.dorvavia.poll.policy;

import com.dorvavia.cm.app.policy.DuplicatorPolicy;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.PolicyImplBase;
import com.dorvavia.poll.PollServer;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.Caller;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/** 
 * Policy for poll-content that contain multiple questions.
 **/
@PublicApi
public class MultiPollPolicy extends PolicyImplBase {
    
    /**
     * Question id under which aggregated scores are stored. The option id is the score as a
     * decimal string.
     */
    public final static String AGGREGATED_SCORE_ID = "score";
 
    private final static String CLASS = MultiPollPolicy.class.getName();
    private final static Logger LOGGER = Logger.getLogger(CLASS);
    
    /**
     * Constructs an AggregatedScoreCount with given count and score, could be used by others to pass along results
     */
    public class AggregatedScoreCount {
        /**
         * Non-static, so instances need an enclosing MultiPollPolicy.
         */
        private int score;
        private int count;
        
        public AggregatedScoreCount(int score, int count) {
            super();
            this.score = score;
            this.count = count;
        }

        /**
         * @return the score for this instance
         */
        public int getScore() {
            return score;
        }
        
        /**
         * @return the count for this instance
         */
        public int getCount() {
            return count;
        }
    }
 
    /**
     * For example, content id major 1 and minor 234 give "mpoll_1_234".
     */
    public String getPollId(){
        return "mpoll_" +
            getContentId().getMajor() + "_" +
            getContentId().getMinor();
    }
    
    /**
     * Returns an ordered (by score) array of aggregated voting results. 
     * 
     * <p>Only scores from 0 to getMaxScore() that received at least
     * one vote are included.</p>
     */
    public AggregatedScoreCount[] getAggregatedResultsByScore() 
        throws CMException {

        PolicyCMServer cm = getCMServer();      
        Caller caller = cm.getCurrentCaller();
        
        List tmpList = new ArrayList();

        // One vote lookup per score from 0 to maxScore, so the cost grows with the maximum. A max
        // of 3 queries "0" to "3". A negative max, possible with -1 weights, gives an empty array.
        final int maxScore = getMaxScore();
        for (int currScore = 0; currScore <= maxScore; ++currScore) {
            final int nofVotes = PollServer.getVotes(getPollId(), 
                    AGGREGATED_SCORE_ID, currScore + "", caller);
            if (nofVotes > 0) {
                tmpList.add(new AggregatedScoreCount(currScore, nofVotes));
            }
        }
        
        return (AggregatedScoreCount[])
            tmpList.toArray(new AggregatedScoreCount[0]);
    }
    
    /**
     * returns the total score for the submitted Map of QuestionId/AnswerOptions
     * the received collectedAnswers should be analyses of the requests
     * collectedAnswers: QuestionId / AnswerOption
     */
    public int calculateScore(Map collectedAnswers) throws CMException {

        int score = 0;

        // Unknown question ids are skipped, and unknown options add 0. An option without weight or
        // isCorrect children subtracts 1, since getWeight returns -1.
        for (Iterator iter = collectedAnswers.keySet().iterator();
                iter.hasNext();) {
            
            String questionId = (String) iter.next();
            String optionId = (String) collectedAnswers.get(questionId);
            
            QuestionPolicy qPolicy = getQuestionById(questionId);
            if (qPolicy != null) {
                AnswerOptionPolicy optionPolicy =
                    qPolicy.getOptionPolicyById(optionId);
                
                score += optionPolicy == null ? 0 : optionPolicy.getWeight();
            }
        }
        
        return score;
    }
    
    /**
     * Sum of each question's maximum weight. This is 0 when the article has no questions.
     */
    public int getMaxScore() throws CMException {
        int maxScore = 0;
        for (Iterator iter = getArticlePolicy().getQuestions().iterator();
             iter.hasNext();) {
            QuestionPolicy qp = (QuestionPolicy) iter.next();
            maxScore += qp.getMaxWeight();
        }
        
        return maxScore;
    }

    /** 
     * Get total number of poll results.
     **/
    public int getTotalAggregatedVoteCount() 
        throws CMException {
        
        int retCount = 0;
        
        // Only counts scores from 0 to getMaxScore(), so votes stored under scores outside that
        // range are not included.
        AggregatedScoreCount[] scores = getAggregatedResultsByScore();
        for (int i = 0; i < scores.length; i++) {
            retCount += scores[i].getCount();
        }
        
        return retCount;
    }
    
    /**
     * returns the voting results for this poll.
     * key: questionPolicy, value: QuestionPolicy.Value[]
     */
    public Map getAggregatedResultsByQuestion() throws CMException  {
        
        // LinkedHashMap keeps the questions in the article's order.
        Map retMap = new LinkedHashMap();
        
        //keeps the order of the questions
        List questions = getArticlePolicy().getQuestions();
        for (Iterator iter = questions.iterator(); iter.hasNext();) {
            QuestionPolicy qp = (QuestionPolicy) iter.next();
            
            QuestionPolicy.Value[] values = qp.getResults(getPollId());   
            retMap.put(qp, values);
        }
        
        return retMap;
    }

    /**
     * Returns the question with the given id, or null if there is none.
     */
    public QuestionPolicy getQuestionById(String questionId) throws CMException {
        List questions = getArticlePolicy().getQuestions();
        for (Iterator iter = questions.iterator(); iter.hasNext();) {
            QuestionPolicy pol = (QuestionPolicy) iter.next();
            // The first question with a matching id wins. A question whose getId() is null throws
            // NullPointerException.
            if (pol.getId().equals(questionId)) {
                return pol;
            }
        }
        
        return null;
    }
    
    /**
     * Clear all questions in the (underlying) question duplicator. 
     */
    public void setClearQuestions(String ignored) {
        try {
        DuplicatorPolicy dp = getArticlePolicy().getQuestionDuplicator();
        // Removes the first child repeatedly. The loop ends only once the duplicator reports a
        // count of 0.
        while (dp.getCount() > 0) {
            dp.removeChildren(0);
        }
        } catch (CMException ex) {
            logger.log(Level.WARNING, "setClearOptions failed to clear questions", ex);
        }
    }
    
    /**
     * Creates a new question at the end.
     */
    public void setNewQuestion(String ignored) {
        try {
	        DuplicatorPolicy dp = getArticlePolicy().getQuestionDuplicator();
	        // Inserting at index getCount() appends after the last question.
	        dp.addChildren(dp.getCount());
        } catch (CMException ex) {
            logger.log(Level.WARNING, "setNewQuestion failed to create new question", ex);
        }
    }

    private MultiPollArticlePolicy getArticlePolicy() {
        // The parent must be a MultiPollArticlePolicy, otherwise ClassCastException is thrown.
        return (MultiPollArticlePolicy) getParentPolicy();
    }
}
