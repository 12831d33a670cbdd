package com.dorvavia.cm.app.formbuilder.field;

import com.dorvavia.cm.app.formbuilder.FormBasePolicy;
import com.dorvavia.cm.app.formbuilder.input.validation.policy.ValidationRulePolicy;
import com.dorvavia.cm.app.policy.MultiTypeDuplicatorPolicy;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Super-class for all policies without any content. All policy classes for
 * fields in a form should extend this base class.
 */
public abstract class FormFieldPolicy extends FormBasePolicy
{
	/** Class attribute string, used to identify the class. */
	private static String CLASS = FormFieldPolicy.class.getName();

	/** Logger. */
	static Logger logger = Logger.getLogger(CLASS);
	/**
	 * Keyed by validation name and built in initSelf. It stays null if initChildPolicies throws
	 * before initValidationPolicyMap runs.
	 */
	private Map validationPolicyMap;

	/**
	 * Returns whether the field is required or not, i.e. whether it has a
	 * "required" validation rule.
	 * 
	 * @return Whether this is a required field.
	 */
	public boolean isRequired() throws CMException 
	{
		// Relies on initSelf having built the map; the key is the rule's validation name.
		return validationPolicyMap.containsKey("required");
	}

	/**
	 * Returns the label of the field, which will be displayed next to it in the
	 * resulting web page when rendered.
	 * 
	 * @return The label of the field.
	 */
	public String getLabel() throws CMException
	{
		return getSingleValue("label");
	}

	protected void initSelf() 
	{
	    super.initSelf();
	    
	    // Child policies are set up before the map, which reads the "validation" child. A
	    // CMException is logged and not rethrown, so initSelf always returns.
	    try {
	        initChildPolicies();
	        initValidationPolicyMap();
	    } catch (CMException ce) {
	        logger.logp(Level.SEVERE, CLASS, "initSelf", 
	                "Error initializing policy.", ce);
	    }
	}
	
	private void initValidationPolicyMap() throws CMException
	{
	    MultiTypeDuplicatorPolicy validationPolicyContainer = 
	        (MultiTypeDuplicatorPolicy) getChildPolicy("validation");
	    
	    // The map is created even without a "validation" child, so a field without rules gets an
	    // empty map.
	    validationPolicyMap = new HashMap();
	    if (validationPolicyContainer != null) {
	        List childPolicyNames = validationPolicyContainer.getChildPolicyNames();
	        Iterator iter = childPolicyNames.iterator();
	        while (iter.hasNext()) {
	            String childPolicyName = (String) iter.next();
	            Policy childPolicy = 
	                validationPolicyContainer.getChildPolicy(childPolicyName);

	            // Children that are not ValidationRulePolicy are skipped. Each rule is given this
	            // field before it is stored, and a later rule with the same validation name
	            // replaces an earlier one.
	            if (childPolicy instanceof ValidationRulePolicy) {
	                ValidationRulePolicy validationPolicy = 
	                    (ValidationRulePolicy) childPolicy;
	                validationPolicy.initValidators(this);
	                validationPolicyMap.put(validationPolicy.getValidationName(), 
	                        validationPolicy);
	            }
	        }
	    }
	}

	/**
	 * Returns the validation policy map if there is one
	 * @return A Map of ValidationRulePolicy
	 */
	public Map getValidationPolicyMap()
	{
	    return validationPolicyMap;
	}
}
