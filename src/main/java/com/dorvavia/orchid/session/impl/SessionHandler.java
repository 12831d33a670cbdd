package com.dorvavia.orchid.session.impl;

import com.dorvavia.orchid.context.OrchidContext;

public interface SessionHandler {
    /**
     * Initialize session handling for this request.
     */
    public void init(OrchidContext oc);

    /**
     * Restores a session
     */
    public abstract int reconstituteSession(OrchidContext oc);
}
