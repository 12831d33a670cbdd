/*
 * Marks content as deleted by writing a fixed marker into a state component, and reads that marker
 * back. isDeleted compares against the same DELETED_STATE constant that delete writes, so the two
 * stay consistent only while both use it.
 */
package com.dorvavia.cm.client.filter.state;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.filter.state.impl.StateComponents;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class DeleteState
{
    /**
     * Marker stored in the component; any other stored value, including null, reads as not
     * deleted.
     */
    static final String DELETED_STATE = "DELETED";

    /**
     * Checks the components in the state group checking for the name "state" 
     * if found and has the value "DELETED" it returns "true" otherwise "false" 
     */
    public boolean isDeleted(ContentRead content) throws CMException
    {
        if (content != null)
        {
            return DELETED_STATE.equals(content.getComponent(StateComponents.DELETED_STATE_COMPONENT_GROUP,
                                                             StateComponents.DELETED_STATE_COMPONENT_NAME));
        }
        else
        {
            // A null content counts as not deleted rather than failing.
            return false; 
        }
    }

    public void delete(Content content) throws CMException {
        content.setComponent(StateComponents.DELETED_STATE_COMPONENT_GROUP,
                             StateComponents.DELETED_STATE_COMPONENT_NAME,
                             DELETED_STATE);
    }

    public void undelete(Content content) throws CMException {
        content.setComponent(StateComponents.DELETED_STATE_COMPONENT_GROUP,
                StateComponents.DELETED_STATE_COMPONENT_NAME, null);
    }

}
