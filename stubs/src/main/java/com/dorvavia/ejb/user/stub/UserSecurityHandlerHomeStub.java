// Stand-in for the product's EJB user back end (not in this project): the home of UserSecurityHandlerStub,
// for code that looks the handler up by UserSecurityHandlerHome.JNDI_NAME.
package com.dorvavia.ejb.user.stub;

import com.dorvavia.ejb.user.UserSecurityHandler;
import com.dorvavia.ejb.user.UserSecurityHandlerHome;

import java.rmi.RemoteException;

import javax.ejb.EJBMetaData;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;
import javax.ejb.RemoveException;

public class UserSecurityHandlerHomeStub
    implements UserSecurityHandlerHome
{
    private final UserSecurityHandlerStub _handler;

    public UserSecurityHandlerHomeStub(UserSecurityHandlerStub handler)
    {
        _handler = handler;
    }

    public UserSecurityHandler create()
    {
        return _handler;
    }

    /**
     * In this stub both getEJBMetaData and getHomeHandle throw RemoteException, whereas a home
     * from an EJB container returns an EJBMetaData and a HomeHandle.
     */
    public EJBMetaData getEJBMetaData() throws RemoteException
    {
        throw new RemoteException("The in-memory user security handler has no EJB metadata");
    }

    public HomeHandle getHomeHandle() throws RemoteException
    {
        throw new RemoteException("The in-memory user security handler has no home handle");
    }

    public void remove(Handle handle) throws RemoveException
    {
        throw new RemoveException("The user security handler is a stateless service and cannot be removed");
    }

    public void remove(Object primaryKey) throws RemoveException
    {
        throw new RemoveException("The user security handler is a stateless service and cannot be removed");
    }
}
