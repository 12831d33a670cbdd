package com.dorvavia.cm.app.formbuilder.field.group;

import com.dorvavia.cm.app.policy.CheckboxPolicy;
import com.dorvavia.cm.client.CMException;

import java.util.logging.Logger;

/**
 * Policy for receiving a stop group request. Always ends the previous group;
 * the boolean field stopAllGroups is reported by {@link #isEndingAllGroups()}.
 */
public class StopGroupFieldPolicy extends GroupFieldPolicy
{
    private static String CLASS = StopGroupFieldPolicy.class.getName();

    /** Logger. */
    static Logger logger = Logger.getLogger(CLASS);

    /**
     * Implementation of GroupFieldPolicy that says if current active
     * group should be ended, and if group object is defined in this Policy
     * this object will be rendered in the form. 
     */
    public boolean endPreviousGroup() throws CMException
    {
        // Always closes the innermost open group; when no group is open, the controller closes
        // nothing.
        return true;
    }   
    
    /**
     * Always returns <code>null</code>, since this policy never starts a group.
     */
    public Group createGroup() throws CMException
    {
        // this policy should never be able to add new groups,
        // it's just ending previous ones
        return null;
    }
    
    /** {@inheritDoc} */
    public boolean isEndingAllGroups() throws CMException
    {
        // Reads the "stopAllGroups" checkbox child; when checked, GroupFieldController closes every
        // open group.
        CheckboxPolicy policy = (CheckboxPolicy) getChildPolicy("stopAllGroups");
        return policy.getChecked();
    }
}
