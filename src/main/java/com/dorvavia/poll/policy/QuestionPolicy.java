/*
 * Exposes a poll question stored as content: its text, a numeric key, and a list of answer options
 * kept under a duplicator child named "answerOptions", and turns vote counts into per-option
 * results. On init, a question whose key is still the sentinel "-1" gets the next number from a
 * counter kept in the content's own "poll:UniqueKey" component group, but only when the content is
 * locked. Option and Value are snapshots of option data. getResults reads the options, fetches raw
 * counts from PollServer and wraps each count with its offset and the summed total so that
 * percentages can be computed. getTotalVoteCount and getMaxWeight build on those same reads.
 */
package com.dorvavia.poll.policy;

import com.dorvavia.cm.app.policy.DuplicatorPolicy;
import com.dorvavia.cm.app.policy.SingleValuePolicy;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.LockAssertException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.PolicyImplBase;
import com.dorvavia.poll.PollServer;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.Caller;
import com.dorvavia.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A question policy. The question is a child question.
 * In addition, a content can have any number of child options
 * under a special root element called "answerOptions".
 *
 */
@PublicApi
public class QuestionPolicy extends PolicyImplBase implements QuestionPolicyModelTypeDescription {
    protected final static String CLASS = QuestionPolicy.class.getName();
    protected final static Logger LOGGER = Logger.getLogger(CLASS);
    protected final static String OPTIONS_CHILD_POLICY_NAME = "answerOptions";
    protected final static String OPTION_CHILD_POLICY_NAME = "option";
    protected final static String QUESTION_CHILD_POLICY_NAME = "questionText";
    protected final static String COMPONENT_KEY = "key";
    /**
     * Sentinel that getKey returns when no key is stored; initSelf treats it as the signal to
     * allocate a key.
     */
    public static final String UNKNOWN_KEY = "-1"; 
    
    protected final static String COMPONENT_CURRENT_KEY = "value";    
    /**
     * Together with COMPONENT_CURRENT_KEY, names the component that holds the last key handed out
     * by getNextKey.
     */
    protected final static String GROUP_CURRENT_KEY = "poll:UniqueKey";
    		
	/**
	 * Snapshot of one answer option: offset is added to its counted votes, and a weight of exactly
	 * 1 marks it as correct.
	 */
	public static class Option {
    	private final String id;
    	private final String label;
    	private int weight;
        private long offset;
        
        /**
         * The two-argument form leaves weight at 0, so getIsCorrect returns false.
         */
        public Option (String label, String id) {
        	this.id = id;            
        	this.label = label;
        	offset = 0;
        }
        
		public Option (String label, String id, long offset, int weight) {
        	this.id = id;            
        	this.label = label;
            this.offset = offset;
        	this.weight = weight;
		}
		
		public String getId() {
			return id;
		}
		
		public String getLabel() {
        	return label;
        }
		
		public long getOffset() {
			return offset;
		}
        
		public int getWeight() {
			return weight;
		}
        
		public boolean getIsCorrect() {
			return weight == 1;
		}
		
		public String toString() {
			return "[id: " + id + "], " + "[label: " + label + "], " + "[weight: " + weight + "], " +
			       "[offset: " + offset + "]";
		}
    }
    
    /**
     * An option together with its raw vote count and the offset-adjusted total over all options of
     * the question, which is the denominator for percentages.
     */
    public static class Value extends Option {
        private long rawValue;
        private long totalVoteCountAfterOffset;

        /**
         * The weight is not copied from the option; it is always set to 0 here.
         */
        public Value(Option option, long rawValue, long totalVoteCountAfterOffset) {
            this(option.getLabel(), option.getId(), option.getOffset(), rawValue, totalVoteCountAfterOffset, 0);
        }
        
        public Value(String label, String id, long offset, long rawValue, 
        		long totalVoteCountAfterOffset, int weight) {
        	super(label, id, offset, weight);
        	
            this.rawValue = rawValue;
            this.totalVoteCountAfterOffset = totalVoteCountAfterOffset;
        }
         
        /**
         * Displayed count: for example, raw 7 with offset 3 gives 10.
         */
        public long getValue() {
            return rawValue + getOffset();
        }

        public long getRawValue() {
            return rawValue;
        }
        
        public int getPercentageAsInt() {
            return Math.round(getPercentage());
        }

        /**
         * Share of the adjusted total, or 0 when the total is 0, which avoids dividing by zero;
         * the float cast forces float division, so a value of 10 out of 40 gives 25.0.
         */
        public float getPercentage() {
            if (totalVoteCountAfterOffset == 0) return 0;
            return 100 * (getValue() / ((float) totalVoteCountAfterOffset));
        }
        
		public String toString() {
			return "[rawValue: " + rawValue + "], " + "[totalVoteCountAfterOffset: " + totalVoteCountAfterOffset + "]" + super.toString();
		}
        
    }

    /**
     * Allocates a key only for a question still at the sentinel; if the key cannot be read, the
     * failure is logged and allocation is attempted anyway.
     */
    @Override
    public void initSelf() {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(this.getClass().getName(), "initSelf()");
        }
        
        try {
            if (!UNKNOWN_KEY.equals(getKey())) {
                return;
            }
        } catch (CMException ex) {
            logger.log(Level.WARNING, "Unable to read key", ex);
        }
        
        try {
            // Allocation writes to the content, so it runs only when the content is locked; a
            // LockAssertException leaves the key at the sentinel, so the check at the top lets a
            // later call allocate it.
            getCMServer().assertLocked(getContentId());

            try {
                setKey(getNextKey());
                // Re-reading the key catches a write that did not take effect.
                if (UNKNOWN_KEY.equals(getKey())) {
                    throw new IllegalStateException("Could not generate a new key");
                }
            } catch (CMException ex) {
                logger.log(Level.WARNING, "Failed to set key", ex);
            }
        } catch (LockAssertException ex) {
            
        	// The content is not locked, so the key is left unset for now.
        	if (logger.isLoggable(Level.FINER)) {
	            logger.finer("Content " + getContentId().toString() + " not locked; won't set key.");
	        }	        
        } catch (CMException ex) {
            logger.log(Level.WARNING, "Failed to check lock status", ex);
        }
    }
    
    /**
     * Sets the unique, abstract ID of the question.
     */
    public void setKey(String key) throws CMException {
        setComponent(COMPONENT_KEY, key);
    }

    /**
     * Returns the unique, abstract ID of the question.
     */
    public String getKey() throws CMException {
        // Returns the stored key, with UNKNOWN_KEY passed as the fallback for an absent component.
        return getComponentNotNull(COMPONENT_KEY, UNKNOWN_KEY);
    }
    
	/**
	 * Reads the counter, treating a missing value as -1, increments it, stores it back and returns
	 * it, so the first key handed out is "0"; if the read throws, the exit log in finally still
	 * runs and reports -1.
	 */
	public String getNextKey() throws CMException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS, "getNextKey");
		}
		
		int nextKey = -1;
				
		try {
			String currentKeyStr = getContent().getComponent(GROUP_CURRENT_KEY,	COMPONENT_CURRENT_KEY);
			if (currentKeyStr == null) {
				currentKeyStr = "-1";
			}
			nextKey = StringUtil.toInt(currentKeyStr, -1) + 1;
			
            getContent().setComponent(GROUP_CURRENT_KEY, COMPONENT_CURRENT_KEY, String.valueOf(nextKey));
			
		} finally {
			if (logger.isLoggable(Level.FINER)) {				
				logger.exiting(CLASS, "getNextKey", String.valueOf(nextKey));
			}
		}

		return String.valueOf(nextKey);
	}
    
	/**
	 * Removes every option by deleting the element at index 0 until getCount reports none; a
	 * non-duplicator child or a CMException is only logged.
	 */
	public void setClearOptions(String ignored) {
		
		try {
			Policy p = getChildPolicy(OPTIONS_CHILD_POLICY_NAME);
			
			if (!(p instanceof DuplicatorPolicy)) {
				logger.warning("Child policy " + OPTIONS_CHILD_POLICY_NAME + " is not a " + 
					DuplicatorPolicy.class.getSimpleName() + ". Can't clear options.");
				return;
			}
			
			DuplicatorPolicy dp = (DuplicatorPolicy)p;
			while (dp.getCount() > 0) {
				dp.removeChildren(0);
			}
			
		} catch (CMException ex) {
			logger.log(Level.WARNING, "setNewOption failed to clear options", ex);			
		}		
	}    
	
	/**
	 * Appends one new option element; a non-duplicator child or a CMException is only logged,
	 * never thrown.
	 */
	public void setNewOption(String ignored) {
        try {
            Policy p = getChildPolicy(OPTIONS_CHILD_POLICY_NAME);
            
            if (!(p instanceof DuplicatorPolicy)) {
                logger.warning("Child policy " + OPTIONS_CHILD_POLICY_NAME + " is not a " + DuplicatorPolicy.class.getSimpleName() + 
                      ". Can't create new option.");
                return;
            }
            
            DuplicatorPolicy dp = (DuplicatorPolicy)p;
            // Passing getCount() as the index places the new element after the last one.
            DuplicatorPolicy.DuplicatorElement de = dp.addChildren(dp.getCount());
            AnswerOptionPolicy newOptionPolicy = (AnswerOptionPolicy)de.getChildPolicy(OPTION_CHILD_POLICY_NAME);
        } catch (CMException ex) {
            logger.log(Level.WARNING, "setNewOption failed to create new option", ex);
        }
	}
    
	/**
	 * Builds Option snapshots in duplicator order and returns null rather than an empty array when
	 * the child is not a duplicator; the static getResults checks for that null.
	 */
	public Option[] getOptions() throws CMException {
		Policy p = getChildPolicy(OPTIONS_CHILD_POLICY_NAME);
		
		if (!(p instanceof DuplicatorPolicy)) {
			logger.warning("Child policy " + OPTIONS_CHILD_POLICY_NAME + 
				" is not an instance of " + DuplicatorPolicy.class.getSimpleName() + 
				". Returning null");
			return null;
		}
		
		DuplicatorPolicy dp = (DuplicatorPolicy)p;
		
		int size = dp.getCount();
		Option[] options = new Option[size];
		
		for (int i = 0; i < size; i++) {
			// Each element is looked up by the indexed child name that
			// DuplicatorPolicy.getChildPolicyName builds from the base name and the position.
			AnswerOptionPolicy aop = (AnswerOptionPolicy)p.getChildPolicy(DuplicatorPolicy.getChildPolicyName(OPTION_CHILD_POLICY_NAME, i));
			String offsetStr = aop.getResultOffset();
			// A missing result offset counts as 0; a non-numeric one makes Long.parseLong throw
			// NumberFormatException.
			long offset = offsetStr != null ? Long.parseLong(offsetStr) : 0;
			
			options[i] = new Option(aop.getText(), aop.getKey(), offset, aop.getWeight());
		}
		return options;
	}	
	
	/**
	 * Scans the option elements linearly and returns the first whose key equals optionId, or null
	 * when none matches.
	 */
	public AnswerOptionPolicy getOptionPolicyById(String optionId) throws CMException {
		DuplicatorPolicy p = (DuplicatorPolicy)getChildPolicy(OPTIONS_CHILD_POLICY_NAME);
		
		Iterator iter = p.getDuplicatorElements().iterator();
		while (iter.hasNext()) {
			DuplicatorPolicy.DuplicatorElement elem = (DuplicatorPolicy.DuplicatorElement)iter.next();
			AnswerOptionPolicy item = (AnswerOptionPolicy)elem.getChildPolicy(OPTION_CHILD_POLICY_NAME);
				if (item.getKey().equals(optionId))
					return item;	
		}
		return null;
	}
    
    /**
     * Instance shorthand that delegates to the static getResults for this question.
     */
    public QuestionPolicy.Value[] getResults(final String pollId) throws CMException {
        return getResults(this, pollId);
    }

    /**
     * Returns the text entered for the question.
     */
    public String getQuestion() throws CMException {
        SingleValuePolicy svp = (SingleValuePolicy) getChildPolicy(QUESTION_CHILD_POLICY_NAME);
        
        if (svp != null) {
            return svp.getValue();   
        } else {
            logger.warning("Failed to get question text. Child " + QUESTION_CHILD_POLICY_NAME + " doesn't exist.");
            return null;
        }
    }
  
    /**
     * Wraps the checked CMException in an unchecked IllegalStateException so that this method can
     * serve as a plain getter.
     */
    public String getId() {
        try {
            return getKey();
        } catch (CMException ex) {
            // This should never occur as the getKey() method always
            // returns a default value.
            throw new IllegalStateException("getId() failed to get key: " + ex);
        }        
    }
    
    public String getUrlEncodedId()
    throws UnsupportedEncodingException, CMException {
        return URLEncoder.encode(getId(), "UTF-8");
    }
    
    /**
     * Returns the largest weight of the options for this question.
     */
	public int getMaxWeight() throws CMException {
		// Starting at Integer.MIN_VALUE means a question with no options returns that value;
		// weights 0, 1 and 0 give 1.
		int maxWeight = Integer.MIN_VALUE;
		Option[] options = this.getOptions();
		for (int i = 0; i < options.length; i++) {
			if (options[i].weight > maxWeight)
				maxWeight = options[i].weight;
		}
		return maxWeight;
	}

    /**
     * Returns the number of votes in total for all the options of a question.
     */
    public long getTotalVoteCount(String pollId) throws CMException {
        long total = 0;

        // Sums the offset-adjusted values; when the options cannot be read, getResults returns
        // null and the total is 0.
        Value[] results = getResults(pollId);
        
        if (results == null) {
            return 0;
        }        
        
        for (int i = 0; i < results.length; i++) {
            total += results[i].getValue();
        }

        return total;
    }      

    /**
     * Reads the options, asks PollServer for raw counts keyed by option id for the current caller,
     * then sums raw count plus offset over all options so that each Value can report its share.
     * For example, raw counts 5 and 3 with offsets 2 and 0 give a total of 10, and the first
     * option's value of 7 is 70%.
     */
    static public QuestionPolicy.Value[] getResults(
        QuestionPolicy p, String pollId) 
        throws CMException {
        PolicyCMServer cm = p.getCMServer();
        Caller caller = cm.getCurrentCaller();
        String questionId = p.getId();
        Option[] options = p.getOptions();
        if (options == null) {
        	logger.warning("Failed to get options for poll " + pollId + ". Returning null from getResults(...).");
        	return null;
        }
        if (LOGGER.isLoggable(Level.FINE))
        	LOGGER.fine("Getting results for poll " + pollId + ", questionId " + questionId + ", user: " + caller.getUserId());
        String optionIds[] = new String[options.length];
        for (int o = 0; o < optionIds.length; o++) {
            optionIds[o] = options[o].getId();
        }
        // Every option id must have an entry in the returned map; a missing entry throws
        // NullPointerException at intValue below.
        Map voteCounts = PollServer.getVotes(pollId, questionId, optionIds, caller);
        int totalVoteCountAfterOffset = 0;
        for (int i = 0; i < options.length; i++) {
            Integer rawVoteCount = (Integer) voteCounts.get(options[i].getId());
            totalVoteCountAfterOffset += rawVoteCount.intValue() + options[i].getOffset();
        }
        Value[] results = new Value[options.length];
        for (int i = 0; i < results.length; i++) {
            Integer voteCount = (Integer) voteCounts.get(options[i].getId());
            results[i] = new Value(options[i], voteCount.intValue(), totalVoteCountAfterOffset);
        }
        return results;
    }
        
}
