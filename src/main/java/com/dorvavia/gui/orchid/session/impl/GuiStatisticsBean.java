/*
 * Counts active sessions as the size of a concurrent map keyed by session id. Adding an id twice
 * keeps one entry, and removing an unknown id changes nothing, so the count cannot drift from
 * repeated events.
 */
package com.dorvavia.gui.orchid.session.impl;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.servlet.http.HttpSession;

/**
 * A storage which holds the ids of the currently active sessions.
 *
 */
public class GuiStatisticsBean implements GuiStatistics {

    private ConcurrentMap<String, String> activeSessions = new ConcurrentHashMap<String, String>();

    @Override
    public int getActiveSessions() {
        return activeSessions.size();
    }

    public void addActiveSession(HttpSession session) {
        activeSessions.putIfAbsent(session.getId(), session.getId());
    }

    public void removeActiveSession(HttpSession session) {
        activeSessions.remove(session.getId());
    }
}
