package com.dorvavia.cm.client.filter.state;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.filter.state.impl.StateComponents;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class PendingState {

    /**
     * Returns if the Content has been set to & is pending or not.
     *
     * @param content Content to check on, or null.
     * @return if content is pending or not. If content is null, has no pending
     *         state set or there is an exception when accessing the content,
     *         pending is defaulted to false;
     */
    public boolean isPending(ContentRead content) {
        try {
            if (content == null) {
                return false;
            }

            // A read failure here or in the second read ends as false, the same as the default for
            // unset.
            if (hasPendingStateSet(content)) {
                String valueAsString =
                        getPendingStateValue(content);

                // Only "true", in any letter case, gives true. Any other stored text gives false.
                return Boolean.valueOf(valueAsString);
            } else {
                return false;
            }
        }
        catch (CMException e) {
            return false;
        }
    }

    /**
     * Sets pending state on the Content object.
     */
    public void setPending(Content content, boolean isPending) throws CMException {
        // Stored as "true" or "false", which isPending parses back.
        content.setComponent(
                StateComponents.PENDING_STATE_COMPONENT_GROUP,
                StateComponents.PENDING_STATE_COMPONENT_NAME,
                Boolean.toString(isPending));
    }

    /**
     * Checks if the status component has been set (so we may identify if it is set
     * and set to true or does not exist in the content)
     */
    public boolean hasPendingStateSet(ContentRead content) {
        try {
            // content must be non-null. Only CMException is caught, so a null argument throws.
            return getPendingStateValue(content) != null;
        }
        catch (CMException e) {
            return false;
        }
    }

    private String getPendingStateValue(ContentRead content) throws CMException {
        return content.getComponent(
                StateComponents.PENDING_STATE_COMPONENT_GROUP,
                StateComponents.PENDING_STATE_COMPONENT_NAME);
    }
}
