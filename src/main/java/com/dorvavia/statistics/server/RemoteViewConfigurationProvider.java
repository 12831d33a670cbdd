/*
 * Remote RMI interface through which clients fetch the view configuration.
 */
package com.dorvavia.statistics.server;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface RemoteViewConfigurationProvider extends Remote {
	ViewConfiguration getViewConfiguration() throws RemoteException;
}
