package com.dorvavia.cm.app.formbuilder.field.group;

import com.dorvavia.cm.app.formbuilder.field.FormFieldPolicy;
import com.dorvavia.cm.client.CMException;

/**
 * Policy class for all group related fields. All subclasses of this
 * should implement {@link #createGroup()} and {@link #endPreviousGroup()}.
 */
public abstract class GroupFieldPolicy extends FormFieldPolicy
{
    /**
     * Abstract method that signals when a group should be ended.
     * If a  Group object is not ended it's associated html tag will
     * not be rendered and hence corrupting the html if possibly being
     * ended elsewhere. 
     */
    public abstract boolean endPreviousGroup() throws CMException;
    
    /**
     * Whether this field closes every open group rather than only the previous one;
     * StartGroupFieldPolicy always returns false.
     */
    public abstract boolean isEndingAllGroups() throws CMException;
    
    /**
     * Should return a Group object which could represent a Fieldset 
     * (<fieldset>) or a div (<div>)
     */
    public abstract Group createGroup() throws CMException;
}
