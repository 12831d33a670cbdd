package com.dorvavia.cm.event;

import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.Caller;

import java.util.Map;

@PublicApi
public class CMEvent implements Event {
    /**
     * Null when the event was created without a known caller, as TagEvent always does.
     */
    public final String principalIdString;

    /**
     * @param caller
     *            the caller, or null if the caller could not be determined.
     */
    protected CMEvent(Caller caller) {
        if (caller == null) {
            principalIdString = null;
        } else {
            principalIdString = caller.getUserId().getPrincipalIdString();
        }
    }

    /**
     * Events carry no additional strings by default. The Event contract allows a null return.
     */
    public Map getAdditionalStrings() {
        return null;
    }
}
