// Stand-in for the product's EJB installation back end (not in this project): the home of
// InstallationManagementServiceStub, for code that looks the service up by InstallationManagementServiceHome.JNDI_NAME.
package com.dorvavia.ejb.installation.stub;

import com.dorvavia.ejb.installation.InstallationManagementService;
import com.dorvavia.ejb.installation.InstallationManagementServiceHome;

import java.rmi.RemoteException;

import javax.ejb.EJBMetaData;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;
import javax.ejb.RemoveException;

public class InstallationManagementServiceHomeStub
    implements InstallationManagementServiceHome
{
    private final InstallationManagementServiceStub _service;

    public InstallationManagementServiceHomeStub(InstallationManagementServiceStub service)
    {
        _service = service;
    }

    /**
     * Every call returns the one shared service, not a container-made session object.
     */
    public InstallationManagementService create()
    {
        return _service;
    }

    /**
     * A container returns metadata here; this stub throws.
     */
    public EJBMetaData getEJBMetaData() throws RemoteException
    {
        throw new RemoteException("The in-memory installation management service has no EJB metadata");
    }

    public HomeHandle getHomeHandle() throws RemoteException
    {
        throw new RemoteException("The in-memory installation management service has no home handle");
    }

    public void remove(Handle handle) throws RemoveException
    {
        throw new RemoveException("The installation management service is stateless and cannot be removed");
    }

    public void remove(Object primaryKey) throws RemoveException
    {
        throw new RemoveException("The installation management service is stateless and cannot be removed");
    }
}
