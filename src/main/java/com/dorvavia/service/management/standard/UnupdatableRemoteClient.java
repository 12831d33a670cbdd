package com.dorvavia.service.management.standard;

import com.dorvavia.service.cm.api.CMSServiceUnavailableException;

/**
 * A LegacyRemoteClient wrapping an already existing remote handle that
 * cannot be re-created.
 */
public class UnupdatableRemoteClient extends LegacyRemoteClient {
    /**
     * The connection is marked initialized up front so the given handle is used as is.
     */
    public UnupdatableRemoteClient(Object remoteHandle) {
        this.remoteHandle = remoteHandle;
        connectionInitialized = true;
    }
    
    /**
     * This always throws, so any attempt to rebuild the handle reports the service as unavailable.
     */
    public Object createRemoteHandle() throws CMSServiceUnavailableException {
        // The wrapped handle can never be re-created.
        throw new CMSServiceUnavailableException(50301, "Service has been reset and can not be re-created");
    }
}
