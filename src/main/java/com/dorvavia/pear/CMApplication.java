package com.dorvavia.pear;

import com.dorvavia.cm.event.EventDispatcher;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.UserServer;

/**
 * This interface lists the generic remote objects that is added to a
 * Application after it can exchange calls with the content server.
 */
@PublicApi
public interface CMApplication {

    /**
     * These remote objects are only available once the application can exchange calls with the
     * content server.
     */
    UserServer getUserServer();

    PolicyCMServer getPolicyCMServer();

    EventDispatcher getEventDispatcher();
}
