package com.dorvavia.mail;

import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.InvalidSessionKeyException;
import com.dorvavia.user.server.PermissionDeniedException;
import com.dorvavia.util.NotAvailableException;

import java.io.Serializable;
import java.util.Collection;

/**
 * Provides a Collection of mail addresses for recipients.
 * Implementations of this interface must be able to be Serialized
 */
@PublicApi
public interface AddressProvider extends Serializable
{
    /**
     * Returns a Collection of mail addresses (Strings)
     *
     * @throws NotAvailableException if the addresses
     * can not be retrieved at this time but may be retrieved at a later
     * time.
     * @throws PermissionDeniedException if the caller does not
     * have permissions to call this method. This is a permanent error.
     * @throws InvalidSessionKeyException if the session key is invalid. This is
     * a permanent error.
     */
    Collection getAddresses(Caller caller)
    throws                  NotAvailableException,
                            PermissionDeniedException,
                            InvalidSessionKeyException;
}
