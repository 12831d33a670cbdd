package com.dorvavia.gui.orchid.session.impl;

/**
 * Provide statistical data from a deployed UI artifact.
 *
 */
public interface GuiStatistics {

    /**
     * Retrieves the number of active sessions on this UI application.
     *
     * @return number of active sessions.
     */
    public int getActiveSessions();

}
