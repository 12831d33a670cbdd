/*
 * Implements InstallationManagementService by forwarding each call to an EJB that is looked up
 * lazily from a naming context. Every method first calls assertAvailable. On the first successful
 * call, it looks up the home under ejb/InstallationManagementService, narrows it and creates the
 * bean, then keeps the bean for later calls. If lookup or creation fails, the call throws
 * CMSServiceUnavailableException with status 50300 and the field stays null, so the next call
 * tries again.
 */
package com.dorvavia.service.cm.remote.http;

import com.dorvavia.common.ProductVersion;
import com.dorvavia.ejb.installation.InstallationManagementService;
import com.dorvavia.ejb.installation.InstallationManagementServiceHome;
import com.dorvavia.ejb.installation.InvalidDatabaseSettingsException;
import com.dorvavia.ejb.installation.ProductVersionMissmatchException;
import com.dorvavia.ejb.installation.TooOldForUpgradeException;
import com.dorvavia.service.cm.api.CMSServiceUnavailableException;

import java.rmi.RemoteException;
import java.util.Map;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.RemoveException;
import javax.naming.Context;
import javax.rmi.PortableRemoteObject;

public class InstallationManagementServiceWrapper implements InstallationManagementService {

    /**
     * Naming context used only by assertAvailable for the home lookup.
     */
    private final Context _ctx;

    /**
     * Null until assertAvailable succeeds; after that every method reuses this instance.
     */
    private InstallationManagementService _installationManagementService  = null;

    public InstallationManagementServiceWrapper(Context ctx) {
        this._ctx = ctx;
    }

    @Override
    public void install(boolean clearDb, boolean skipDbInit, boolean skipContentImport)
            throws IllegalStateException, InvalidDatabaseSettingsException, RemoteException {
        // The lookup runs before delegation, so a bean that cannot be obtained surfaces as
        // service-unavailable rather than a null dereference.
        assertAvailable();
        _installationManagementService.install(clearDb, skipDbInit, skipContentImport);
    }

    @Override
    public void upgrade(boolean skipContentImport)
            throws TooOldForUpgradeException, RemoteException {
        assertAvailable();
        _installationManagementService.upgrade(skipContentImport);
    }

    @Override
    public ProductVersion getServerVersion(boolean logIfMissmatched)
            throws ProductVersionMissmatchException, InvalidDatabaseSettingsException, RemoteException {
        assertAvailable();
        return _installationManagementService.getServerVersion(logIfMissmatched);
    }

    @Override
    public ProductVersion getProductCodeVersion()
            throws InvalidDatabaseSettingsException, RemoteException {
        assertAvailable();
        return _installationManagementService.getProductCodeVersion();
    }

    @Override
    public ProductVersion getProductDataVersion()
            throws InvalidDatabaseSettingsException, RemoteException {
        assertAvailable();
        return _installationManagementService.getProductDataVersion();
    }

    @Override
    public Map getDbDataStats(int statisticsStatement)
            throws RemoteException {
        assertAvailable();
        return _installationManagementService.getDbDataStats(statisticsStatement);
    }

    @Override
    public int resolveNextDbDataStatStatement(int index)
            throws RemoteException {
        assertAvailable();
        return _installationManagementService.resolveNextDbDataStatStatement(index);
    }

    @Override
    public EJBHome getEJBHome()
            throws RemoteException {
        assertAvailable();
        return _installationManagementService.getEJBHome();
    }

    @Override
    public Handle getHandle()
            throws RemoteException {
        assertAvailable();
        return _installationManagementService.getHandle();
    }

    @Override
    public Object getPrimaryKey()
            throws RemoteException {
        assertAvailable();
        return _installationManagementService.getPrimaryKey();
    }

    @Override
    public boolean isIdentical(EJBObject ejbo)
            throws RemoteException {
        assertAvailable();
        return _installationManagementService.isIdentical(ejbo);
    }

    @Override
    public void remove()
            throws RemoteException, RemoveException {
        // Even remove first creates the bean if none exists yet, and afterwards the field still
        // refers to the bean it removed.
        assertAvailable();
        _installationManagementService.remove();
    }

    private void assertAvailable()
    {
        if(null == _installationManagementService)
        {
            // Any exception from lookup, narrow or create, checked or runtime, is caught and
            // wrapped with the cause kept.
            try {
                Object obj = _ctx.lookup("ejb/InstallationManagementService");
                
                // PortableRemoteObject.narrow is the RMI-IIOP way to cast a remote reference to
                // the home interface, where a plain cast may not work on a stub.
                InstallationManagementServiceHome home =
                    (InstallationManagementServiceHome) PortableRemoteObject.narrow(obj, InstallationManagementServiceHome.class);
                
                _installationManagementService = home.create();
            } catch (Exception e) {
                throw new CMSServiceUnavailableException(50300,
                        "Error looking up installation management service!",e);
            }
        }
    }

}
