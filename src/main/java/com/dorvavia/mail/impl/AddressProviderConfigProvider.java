/*
 * Remote interface through which a server hands out its address provider configurations over RMI.
 */
package com.dorvavia.mail.impl;

import com.dorvavia.mail.gui.AddressProviderConfig;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface AddressProviderConfigProvider extends Remote {
    public AddressProviderConfig[] getAddressProviderConfigs() throws RemoteException;
}
