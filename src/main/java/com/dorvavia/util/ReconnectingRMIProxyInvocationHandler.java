/*
 * Wraps a remote object for use behind a dynamic proxy and, when asked to renew it, obtains a
 * fresh reference by looking up the stored name in the stored naming context. The constructor
 * keeps the context, name and interface that renewObject needs, and renewObject replaces the
 * inherited stub field with the new reference.
 */
package com.dorvavia.util;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

/**
 * Implements a dynamic proxy class which reconnects to a RMI server when the
 * connection is dropped, by looking the remote object up again.
 */
@PublicApi
public class ReconnectingRMIProxyInvocationHandler extends RetryingInvocationHandler
{
    protected final static String CLASS =
        ReconnectingRMIProxyInvocationHandler.class.getName();

    protected static final Logger logger = Logger.getLogger(CLASS);

    Context remoteContext;
    String remoteName;
    Class localClass;

    public ReconnectingRMIProxyInvocationHandler(Object remoteObject,
                    Context remoteContext, String remoteName, Class localClass)
    {
        super(remoteObject);

        logger.entering(CLASS, "ReconnectingRMIProxyInvocationHandler",
                        new Object[] { remoteObject, remoteContext, remoteName,
                                        localClass });

        this.remoteContext = remoteContext;
        this.remoteName = remoteName;
        this.localClass = localClass;

        logger.exiting(CLASS, "ReconnectingRMIProxyInvocationHandler");
    }

    @Override
    protected synchronized void renewObject() throws RemoteException {
        try {
            logger.logp(Level.FINER, CLASS, "connect",
                    "Attempting to connect", new Object[] { remoteName, localClass,
                            stub });
            // The lookup returns whatever is bound under remoteName now, so a server that has
            // rebound after a restart yields a new reference.
            Object tmpRemoteObject = remoteContext.lookup(remoteName);
             
            // narrow converts the looked-up object to localClass, the interface the proxy exposes,
            // before it becomes the stub.
            stub = PortableRemoteObject.narrow(tmpRemoteObject, localClass);

            logger.logp(Level.FINER, CLASS, "connect",
                    "Connection successful", new Object[] { stub });

        } catch (NamingException e) {
            // A naming failure is wrapped as a RemoteException, so a failed reconnection surfaces
            // like any other remote failure.
            throw new RemoteException("Reconnection failed", e);
        }
    }
}
