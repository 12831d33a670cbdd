package com.dorvavia.service.cm.standard.content;

/**
 * Internal. Registers listeners for content updates.
 */
public interface ContentUpdateListenerManager
{
    /**
     * Adds a listener for content updates.
     */
    void addContentUpdateListener(ContentUpdateManager cua);
}
