package com.dorvavia.cm.app;

import com.dorvavia.cm.ContentId;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Iterator;

/**
 * Global listeners get every event; per-content listeners get only events targeting their id.
 * getListeners() with no id returns only the global ones, and clear removes all listeners for the
 * session.
 */
@PublicApi
public interface SessionListenerRegistry {
    /**
     * Register listener that listens to events done on any content. Called
     * on any event.
     * @param listener
     */
    public void addListener(SessionListener listener);
    
    /**
     * Gets an iterator of SessionListener's that listens for events on any content.
     */
    public Iterator getListeners();
    
    /**
     * Register listener that listens to events on a specified content. Called
     * on any event that target the specified content id.
     * @param contentId
     * @param listener
     */
    public void addListener(ContentId contentId, SessionListener listener);
    
    /**
     * Gets an iterator of SessionListener's that listens for events on a specific content.
     * @param contentId
     */
    public Iterator getListeners(ContentId contentId);
    
    /**
     * Unregister all listeners for this session.
     */
    public void clear();
    
}
