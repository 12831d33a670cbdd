/*
 * Remote EJB interface for installing and upgrading the product's data and for reading server,
 * code and data versions. Each failure has its own checked exception, such as
 * TooOldForUpgradeException from upgrade and InvalidDatabaseSettingsException from install and the
 * version queries.
 */
package com.dorvavia.ejb.installation;

import com.dorvavia.common.ProductVersion;

import java.rmi.RemoteException;
import java.util.Map;

import javax.ejb.EJBObject;

public interface InstallationManagementService extends EJBObject {
    public void install(boolean emptyUser, boolean loadData, boolean force)
            throws IllegalStateException, InvalidDatabaseSettingsException, RemoteException;

    public void upgrade(boolean force) throws TooOldForUpgradeException, RemoteException;

    public ProductVersion getServerVersion(boolean cached)
            throws ProductVersionMissmatchException, InvalidDatabaseSettingsException, RemoteException;

    public ProductVersion getProductCodeVersion() throws InvalidDatabaseSettingsException, RemoteException;

    public ProductVersion getProductDataVersion() throws InvalidDatabaseSettingsException, RemoteException;

    public Map getDbDataStats(int contentDataServerSession)
            throws RemoteException;

    /**
     * Takes the same int session argument as getDbDataStats.
     */
    public int resolveNextDbDataStatStatement(int contentDataServerSession)
            throws RemoteException;

}
