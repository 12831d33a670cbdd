/*
 * Supplies remote CM service handles to the EJB failure-handling base class, registered under the
 * client name plus "_cmService". Each createRemoteHandle call looks the home up in the given JNDI
 * context and creates a new session object.
 */
package com.dorvavia.cm.client;

import com.dorvavia.ejb.cm.CMServiceHome;
import com.dorvavia.management.ServiceNotAvailableException;

import javax.naming.Context;
import javax.rmi.PortableRemoteObject;

class CMServiceRemoteClient extends EjbRemoteFailureHandlerClient
{
    private final Context _ejbContext;

    public CMServiceRemoteClient(EjbCmClientImpl impl, Context ejbContext, String clientName)
    {
        super(impl, clientName + "_cmService");
        
        _ejbContext = ejbContext;
    }
    
    @Override
    protected Object createRemoteHandle() throws ServiceNotAvailableException
    {
        try
        {
        Object remoteRef = _ejbContext.lookup("ejb/CMService");

        CMServiceHome home = (CMServiceHome)
                PortableRemoteObject.narrow(remoteRef,
                                            CMServiceHome.class);

        return  home.create();
        }
        catch (Exception e)
        {
            throw new ServiceNotAvailableException(e);
        }
    }
}
