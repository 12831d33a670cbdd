/*
 * EJB home that creates InstallationManagementService beans; COMP_NAME is JNDI_NAME under the
 * java:comp/env/ prefix used for component environment lookups.
 */
package com.dorvavia.ejb.installation;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface InstallationManagementServiceHome extends EJBHome {
    
    public static final String JNDI_NAME = "ejb/InstallationManagementService";
    public static final String COMP_NAME = "java:comp/env/" + JNDI_NAME;

    public InstallationManagementService create() throws CreateException,
            RemoteException;

}
