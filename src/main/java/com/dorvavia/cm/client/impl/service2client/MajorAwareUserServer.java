package com.dorvavia.cm.client.impl.service2client;

import com.dorvavia.user.server.UserServer;

/**
 * User server that reports which content id majors it handles.
 */
public interface MajorAwareUserServer extends UserServer {
    /**
     * Returns the content id majors supported by the user server implementation.
     */
    public int[] getSupportedMajors();
}
