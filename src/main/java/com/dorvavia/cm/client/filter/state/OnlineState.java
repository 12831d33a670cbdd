package com.dorvavia.cm.client.filter.state;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.filter.state.impl.StateComponents;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Used to determine an online state for a <code>Content</code> object.
 */
@PublicApi
public class OnlineState {

    /**
     * Returns if the Content has been set to & is online or not.
     *
     * @param content Content to check on, or null.
     * @return if content is online or not. If content is null or has no online
     *         state set, online is defaulted to true; if there is an exception
     *         when accessing the content, false is returned.
     */
    public boolean isOnline(ContentRead content) {
        try {
            if (content == null) {
                return true;
            }

            // A read failure inside hasOnlineStateSet is caught there and counts as unset, so it
            // yields true. Only a failure on the second read reaches the catch below.
            if (hasOnlineStateSet(content)) {
                String valueAsString =
                        getOnlineStateValue(content);

                // Only "true", in any letter case, gives true. Any other stored text, such as
                // "yes", gives false.
                return Boolean.valueOf(valueAsString);
            } else {
                return true;
            }
        }
        catch (CMException e) {
            return false;
        }
    }

    /**
     * Sets online state on the Content object.
     */
    public void setOnline(Content content, boolean isOnline) throws CMException {
        // Stored as "true" or "false", which isOnline parses back.
        content.setComponent(
                StateComponents.ONLINE_STATE_COMPONENT_GROUP,
                StateComponents.ONLINE_STATE_COMPONENT_NAME,
                Boolean.toString(isOnline));
    }

    /**
     * Checks if the status component has been set (so we may identify if it is set
     * and set to true or does not exist in the content)
     */
    public boolean hasOnlineStateSet(ContentRead content) {
        try {
            // content must be non-null. Only CMException is caught, so a null argument throws.
            return getOnlineStateValue(content) != null;
        }
        catch (CMException e) {
            return false;
        }
    }

    private String getOnlineStateValue(ContentRead content) throws CMException {
        return content.getComponent(
                StateComponents.ONLINE_STATE_COMPONENT_GROUP,
                StateComponents.ONLINE_STATE_COMPONENT_NAME);
    }

}
