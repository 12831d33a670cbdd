package com.dorvavia.cm.client;

import com.dorvavia.ejb.user.UserSecurityHandlerHome;
import com.dorvavia.management.ServiceNotAvailableException;

import javax.naming.Context;
import javax.rmi.PortableRemoteObject;

/**
 * A client for the remote user service. Creating the remote handle
 * throws ServiceNotAvailableException if the service cannot be looked up
 * or created.
 */
class UserServiceRemoteClient extends EjbRemoteFailureHandlerClient
{
    private final Context _ejbContext;

    public UserServiceRemoteClient(EjbCmClientImpl impl, Context ejbContext, String clientName)
    {
        // The client name gets the suffix "_userService", so "cm" becomes "cm_userService".
        super(impl, clientName + "_userService");

        this._ejbContext = ejbContext;
    }

    @Override
    protected Object createRemoteHandle() throws ServiceNotAvailableException
    {
        try {
            Object o = _ejbContext.lookup("ejb/UserSecurityHandler");
            // The remote home must be narrowed rather than cast, as RMI-IIOP stubs may not be
            // directly castable.
            UserSecurityHandlerHome home = (UserSecurityHandlerHome) PortableRemoteObject.narrow(o,
                UserSecurityHandlerHome.class);

            return home.create();
        } catch (Exception e) {
            throw new ServiceNotAvailableException(e);
        }
    }
}
