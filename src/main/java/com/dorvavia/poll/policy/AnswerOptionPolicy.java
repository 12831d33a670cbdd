/*
 * Policy for one answer option, keeping its key, result offset, weight and text in components and
 * child policies. On init, an option still holding UNKNOWN_KEY gets a new key from a counter in
 * the content's "dorvavia:UniqueKey" group, but only while the content is locked. The weight comes
 * from the "weight" child if it is set, otherwise from the "isCorrect" checkbox.
 */
package com.dorvavia.poll.policy;

import com.dorvavia.cm.app.policy.CheckboxPolicy;
import com.dorvavia.cm.app.policy.SingleValuePolicy;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.LockAssertException;
import com.dorvavia.cm.policy.PolicyImplBase;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.StringUtil;

import java.util.logging.Level;

@PublicApi
public class AnswerOptionPolicy extends PolicyImplBase {
    
    protected static final String COMPONENT_KEY = "key";
    protected static final String COMPONENT_OFFSET = "resultOffset";
    protected static final String CHILD_POLICY_WEIGHT = "weight";
    protected static final int DEFAULT_WEIGHT = 0;
    protected static final String CHILD_POLICY_IS_CORRECT = "isCorrect";
    protected static final String CHILD_POLICY_TEXT = "text";
    public static final String UNKNOWN_KEY = "-1";
    protected static final String COMPONENT_CURRENT_KEY = "value";
    protected static final String GROUP_CURRENT_KEY = "dorvavia:UniqueKey";
   
    /**
     * Constructor for AnswerOptionPolicy.
     */
    public AnswerOptionPolicy() {
        super();
    }
    
    public void initSelf() {

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(getClass().getName(), "initSelf");
        }
        
        super.initSelf();
        
        //possible that we have a prepopulated policy
        try {
            // An option that already has a key keeps it. If reading the key fails, execution falls
            // through and a new key is generated.
            if (!UNKNOWN_KEY.equals(getKey())) {
                return;
            }
        } catch (CMException ex) {
            // unable to read key; log and try to set a new one.
            logger.log(Level.WARNING, "Unable to read key", ex);
        }
        
        try {
            // Keys are written only under a content lock. If the content is not locked, the option
            // keeps UNKNOWN_KEY until a later init on locked content.
            getCMServer().assertLocked(getContentId());
            
            try {
                setKey(getNextKey());
    
                // This IllegalStateException is not a CMException, so it propagates out of
                // initSelf after the finally block runs.
                if (UNKNOWN_KEY.equals(getKey())) {
                    throw new IllegalStateException("Could not generate a new key");
                }
            } catch (CMException ex) {
                logger.log(Level.WARNING, "Failed to set key", ex);
            }            
            
        } catch (LockAssertException ex) {
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("Content " + getContentId().toString() + " not locked; won't set key.");
            }
            return;
        } catch (CMException ex) {
            logger.log(Level.WARNING, "Failed to check lock status", ex);
            return;
        } finally {
            logger.exiting(CLASS, "initSelf");
        }
        
    }

    
    public void setKey(String key) throws CMException {
        setComponent(COMPONENT_KEY, key);
    }

    public String getKey() throws CMException {
        // UNKNOWN_KEY is the default, and initSelf treats it as "no key yet".
        return getComponentNotNull(COMPONENT_KEY, UNKNOWN_KEY);
    }

    public void setResultOffset(String offset) throws CMException {
        setComponent(COMPONENT_OFFSET, offset);
    }

    public String getResultOffset() throws CMException {
        // The offset is kept as a string, with "0" as the default.
        return getComponentNotNull(COMPONENT_OFFSET, "0");
    }

    /**
     * returns the weight for this poll option. 
     * A non-empty weight policy gives its value ('0' if not a number),
     * otherwise an isCorrect policy gives '1' if checked and '0' if not.
     * Without either policy '-1' is returned.
     */
    public int getWeight() throws CMException {
        
        SingleValuePolicy weightPolicy =
            (SingleValuePolicy) getChildPolicy(CHILD_POLICY_WEIGHT);

        SingleValuePolicy isCorrectPolicy = 
            (SingleValuePolicy) getChildPolicy(CHILD_POLICY_IS_CORRECT);
        
        // A non-empty weight wins. For example, "3" gives 3 and "abc" gives DEFAULT_WEIGHT, 0,
        // with isCorrect never consulted.
        if (weightPolicy != null && 
            !StringUtil.isEmpty(weightPolicy.getValue())) {

            return StringUtil.toInt(weightPolicy.getValue(), DEFAULT_WEIGHT);
        }
        
        if (isCorrectPolicy != null) {
            // The isCorrect child is expected to be a CheckboxPolicy; a checked box gives 1.
            return ((CheckboxPolicy) isCorrectPolicy).getChecked() ? 1 : 0;
        }
        
        return -1;
    }

    public String getText() throws CMException {
        SingleValuePolicy textPolicy = (SingleValuePolicy) 
            getChildPolicy(CHILD_POLICY_TEXT);
        
        if (textPolicy != null) {
            return textPolicy.getValue();
        } else {
            // A missing text child is reported as an error rather than returned as null.
            throw new CMException("Answer option is missing child policy \"text\"");
        }
    }
    
    /**
     * Read, increment and write back the counter in group "dorvavia:UniqueKey". initSelf calls
     * this only after asserting the content lock.
     */
    public String getNextKey() throws CMException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "getNextKey");
        }

        int nextKey = -1;
         try {
             String currentKeyStr = getContent().getComponent(GROUP_CURRENT_KEY, COMPONENT_CURRENT_KEY);
             // A missing counter is treated as -1, so the first key produced is "0".
             if (currentKeyStr == null) {
                 currentKeyStr = "-1";
             }
             
             // For a stored "4", this writes "5" and returns "5"; an unparsable value also yields
             // "0".
             nextKey = StringUtil.toInt(currentKeyStr, -1) + 1;
             
             // The counter is written back before returning, so the next option initialised on
             // this content receives the following number.
             getContent().setComponent(GROUP_CURRENT_KEY, COMPONENT_CURRENT_KEY, String.valueOf(nextKey));
         
         }  finally {
             if (logger.isLoggable(Level.FINER)) {
                 logger.exiting(CLASS, "getNextKey", String.valueOf(nextKey));
             }
         }
         
         return String.valueOf(nextKey);
    }

}
