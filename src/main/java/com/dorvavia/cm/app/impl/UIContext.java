/*
 * Declares registering content sessions and asking whether a content id is open.
 */
package com.dorvavia.cm.app.impl;

import com.dorvavia.cm.ContentId;

public interface UIContext
{
    boolean isOpened(ContentId contentId);

    int getNumberOfOpened();

    void unregisterContentSession(ContentSessionImpl contentSession);

    void registerContentSession(ContentSessionImpl contentSession);
}
