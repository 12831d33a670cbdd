package com.dorvavia.cm.app.widget.impl;

import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.user.server.UserId;

/**
 * Factory that creates MyDesktop ExternalContentId from the UserId.
 */
public class MyDesktopExternalContentIdFactory {

    /**
     * Create the external content id for mydesktop.
     */
    public ExternalContentId create(UserId userId) {

        // Null userId gives null, which the finder relies on to skip the lookup.
        ExternalContentId externalContentId = null;

        if (userId != null) {
            // The ID is derived from userId.toString(). For example, a user ID printing as "42"
            // gives "p.mydesktop.42".
            externalContentId = new ExternalContentId(
                    "p.mydesktop." + userId.toString());

        }
        return externalContentId;
    }
}
