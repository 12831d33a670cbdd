package com.dorvavia.service.cm.api.server;

/**
 * Registers ChangeListUpdateListeners; offered by a caching repository's management service.
 */
public interface ChangeListUpdateListenerManager
{
    /** Registers listener for the primary view. */
    void addChangeListUpdateListener(ChangeListUpdateListener listener);

    /** Registers listener for events of viewId (-2 for all views). */
    void addChangeListUpdateListener(ChangeListUpdateListener listener, int viewId);

    int getListenerCount();
}
