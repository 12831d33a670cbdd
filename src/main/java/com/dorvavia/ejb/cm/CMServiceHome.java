package com.dorvavia.ejb.cm;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Content management EJB home.
 */
public interface CMServiceHome extends EJBHome
{
    /** EJB short name. */
    public static final String JNDI_NAME = "ejb/CMService";

    /** The name used from within its own component. */
    public static final String COMP_NAME =
        "java:comp/env/"+JNDI_NAME;

    /**
     * The container returns a remote CMService reference. A CreateException means no instance
     * could be created.
     */
    public CMService create()
        throws CreateException, RemoteException;
}
