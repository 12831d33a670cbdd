/*
 * Gets a remote handle to the installation management EJB for AbstractEjbRemoteClient. It looks up
 * the home interface in the given naming context, narrows it to InstallationManagementServiceHome
 * and calls create. Any failure is reported as ServiceNotAvailableException.
 */
package com.dorvavia.cm.client;

import com.dorvavia.cm.client.impl.AbstractEjbRemoteClient;
import com.dorvavia.ejb.installation.InstallationManagementServiceHome;
import com.dorvavia.management.ServiceNotAvailableException;

import javax.naming.Context;
import javax.rmi.PortableRemoteObject;

class InstallationManagementServiceRemoteClient extends AbstractEjbRemoteClient {
	private final Context _ejbContext;

	public InstallationManagementServiceRemoteClient(Context ejbContext, String clientName)
	{
		// The client name gets a suffix, so "cm" becomes "cm_installationManagement".
		super(clientName + "_installationManagement");

		_ejbContext = ejbContext;
	}

	@Override
	protected Object createRemoteHandle() throws ServiceNotAvailableException
	{
		Object homeObject;
		InstallationManagementServiceHome home;
		
		try {
			homeObject = _ejbContext.lookup("ejb/InstallationManagementService");
			// narrow is the portable RMI-IIOP way to cast a looked-up remote stub to its home
			// interface.
			home = (InstallationManagementServiceHome)PortableRemoteObject.narrow(homeObject,
					InstallationManagementServiceHome.class);
			return home.create();
		} catch (Exception e) {
			// This catches every Exception, including lookup errors and a ClassCastException from
			// narrow.
			throw new ServiceNotAvailableException(e);
		} 
	}
}
