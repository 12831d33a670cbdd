package com.dorvavia.cm.app.formbuilder.field.group;

import com.dorvavia.cm.app.policy.CheckboxPolicy;
import com.dorvavia.cm.client.CMException;

import java.util.logging.Logger;

/**
 * Policy for creating a group element. Should be used for
 * fields that should be grouped together inside a <code>Fieldset</code>.
 */
public class StartGroupFieldPolicy extends GroupFieldPolicy
{
    private static String CLASS = StartGroupFieldPolicy.class.getName();

    /** Logger. */
    static Logger logger = Logger.getLogger(CLASS);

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

    /**
     * Returns whether the rendering engine should 
     * create a sub group or not.
     */
    public boolean insidePreviousGroup() throws CMException
    {
        // Reads the "insidePreviousGroup" checkbox child; checked means the new group nests inside
        // the open one.
        CheckboxPolicy checkBox = (CheckboxPolicy) getChildPolicy("insidePreviousGroup");
        return checkBox.getChecked();
    }
    
    /**
     * Implementation of GroupFieldPolicy that says if current active
     * group should be ended, and if group object is defined in this Policy
     * this object will be rendered in the form. 
     */
    public boolean endPreviousGroup() throws CMException
    {
        // When unchecked, the open group is closed first, so consecutive start fields give sibling
        // fieldsets. When checked, the open group is kept and the new fieldset nests inside it.
        return !insidePreviousGroup();
    }   
    
    /**
     * Returns a <code>Fieldset</code> Group object that can use a render
     * method to render specific tags.
     */
    public Group createGroup() throws CMException
    {
        // Every start field opens a new fieldset labelled from "label"; a null or empty label
        // gives no legend.
        FieldSetGroup group = new FieldSetGroup();
        group.setLabel(getLabel());
        return group;
    }
    
    /** {@inheritDoc}
     * Will always be false compared to StopGroupFieldPolicy
     */
    public boolean isEndingAllGroups() throws CMException
    {
        return false; // never end all groups
    }
}
