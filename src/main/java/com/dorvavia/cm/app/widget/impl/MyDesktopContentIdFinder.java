/*
 * Resolves a user's desktop content ID in two steps: the factory turns the user ID into an
 * external ID, then the read-only CM server looks that external ID up.
 */
package com.dorvavia.cm.app.widget.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentOperationFailedException;
import com.dorvavia.cm.client.ReadOnlyCMServer;
import com.dorvavia.user.server.UserId;

/**
 * Finds id of mydesktop, which is based on an external id.
 */
public class MyDesktopContentIdFinder {

    private ReadOnlyCMServer readOnlyCMServer;

    private MyDesktopExternalContentIdFactory myDesktopExternalContentIdFactory;

    public MyDesktopContentIdFinder(
            ReadOnlyCMServer readOnlyCMServer,
            MyDesktopExternalContentIdFactory myDesktopExternalContentIdFactory) {
        this.readOnlyCMServer = readOnlyCMServer;
        this.myDesktopExternalContentIdFactory = myDesktopExternalContentIdFactory;
    }

    /**
     * Find the id of mydesktop by user id.
     */
    public ContentId findDesktopContentIdByUserId(UserId userId) throws CMException {

        // Stays null for a null user, or when the lookup fails with
        // ContentOperationFailedException; any other CMException propagates to the caller.
        ContentId contentId = null;

        if (userId != null) {
            ExternalContentId externalContentId = myDesktopExternalContentIdFactory
                    .create(userId);

            try {
                // Example: a user ID whose toString is "42" gives the external ID
                // "p.mydesktop.42"; if no content carries it, the swallowed exception leaves null.
                contentId = readOnlyCMServer.findContentIdByExternalId(externalContentId);
            } catch (ContentOperationFailedException e) {
                // No mydesktop found.
            }
        }

        return contentId;
    }
}
