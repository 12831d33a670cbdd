/*
 * EJB home interface: clients look it up under one of the two names below and call create to get a
 * UserSecurityHandler.
 */
package com.dorvavia.ejb.user;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface UserSecurityHandlerHome
    extends EJBHome
{
    static final String COMP_NAME = "java:comp/env/ejb/UserSecurityHandler";

    static final String JNDI_NAME = "ejb/UserSecurityHandler";

    UserSecurityHandler create()
        throws CreateException, RemoteException;

}
