/*
 * Builds a managed ContainedModule of type localClass that fronts a remote RMI object and can look
 * that object up again through JNDI. createProxy wraps the context and remote name in
 * MyRemoteClient, whose createRemoteHandle performs the lookup and narrows the result to
 * localClass. MyModuleControl starts with status code 257 when a remote object is supplied,
 * otherwise 0. Its MyCallbacks fetch the handle on connect and drop it on disconnect.
 * ProxyRemoteServiceManaged joins client, control and RemoteServerUnavailableException into the
 * returned module.
 */
package com.dorvavia.pear.impl;

import com.dorvavia.common.collections.WeakHashSet;
import com.dorvavia.service.cm.api.CMSServiceUnavailableException;
import com.dorvavia.service.management.api.ContainedModule;
import com.dorvavia.service.management.standard.BasicModuleControl;
import com.dorvavia.service.management.standard.BasicModuleControlStatusTransitionCallbacks;
import com.dorvavia.service.management.standard.LegacyRemoteClient;
import com.dorvavia.service.management.standard.ProxyRemoteServiceManaged;

import java.rmi.RemoteException;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.rmi.PortableRemoteObject;

public class ReconnectingRMIProxyFactory
{
    protected static final String CLASS = ReconnectingRMIProxyFactory.class.getName();
    protected static Logger logger = Logger.getLogger(CLASS);

    public static ContainedModule createProxy(Object remoteObject,
            Context remoteContext, String name, String remoteName,
            Class localClass)
    {
        // remoteObject may be null. The client then starts with connectionInitialized false and no
        // handle.
        LegacyRemoteClient remoteClient = new MyRemoteClient(remoteObject,
                remoteContext, remoteName, localClass);

        MyModuleControl moduleControl = new MyModuleControl(
                remoteObject != null ? 257 : 0, remoteClient);

        ContainedModule containedModule = (ContainedModule) ProxyRemoteServiceManaged
                .createManagedService(localClass, remoteClient, moduleControl,
                        RemoteServerUnavailableException.class, 
                        name != null ? name : remoteName, false);

        return containedModule;
    }        

    private static class MyRemoteClient extends LegacyRemoteClient
    {
        /**
         * Set once and reused for every fresh lookup after a dropped handle.
         */
        final Context remoteContext;
        final String remoteName;
        final Class localClass;

        public MyRemoteClient(Object remoteObject, Context remoteContext,
                String remoteName, Class localClass)
        {
            // Seeds the inherited handle state, so a supplied object counts as already connected.
            this.remoteHandle = remoteObject;
            this.connectionInitialized = remoteObject != null;
            this.remoteContext = remoteContext;
            this.remoteName = remoteName;
            this.localClass = localClass;
        }

        /**
         * Both failure paths end as CMSServiceUnavailableException: a lookup that returns null,
         * and any other failure such as a NamingException from the lookup or a ClassCastException
         * from narrow.
         */
        public Object createRemoteHandle() throws CMSServiceUnavailableException
        {
            try
            {
                Object tmpRemoteObject = remoteContext
                        .lookup(remoteName);

                if (tmpRemoteObject == null)
                {
                    throw new CMSServiceUnavailableException(
                            "Remote lookup of " + remoteName + " returned null");
                }

                return PortableRemoteObject.narrow(tmpRemoteObject,
                        localClass);
            }

            catch (CMSServiceUnavailableException e)
            {
                throw e;
            }

            catch (Exception e)
            {
                throw new CMSServiceUnavailableException(e);
            }
        }

    }

    private static class MyModuleControl extends BasicModuleControl
    {
        public MyModuleControl(int statusCode, LegacyRemoteClient remoteClient)
        {
            super(true, statusCode, new ReconnectingRMIProxyFactory.MyCallbacks(
                    remoteClient));

            _listeners = new WeakHashSet();
        }


    }

    private static class MyCallbacks extends BasicModuleControlStatusTransitionCallbacks
    {
        private final LegacyRemoteClient remoteClient;

        public MyCallbacks(LegacyRemoteClient remoteClient)
        {
            this.remoteClient = remoteClient;
        }

        /**
         * getRemoteHandle is called for its side effect. Any exception it throws propagates out of
         * the connect transition.
         */
        @Override
        public boolean onConnect() throws Exception
        {
            remoteClient.getRemoteHandle();

            return true;
        }

        /**
         * Drops the cached handle, so the next connect goes through createRemoteHandle again.
         */
        @Override
        public boolean onDisconnect() throws Exception
        {
            remoteClient.dropRemoteHandle();

            return true;
        }
    }

    /**
     * The RemoteException subtype passed to createManagedService. It has only a message
     * constructor.
     */
    public static class RemoteServerUnavailableException extends RemoteException
    {
        public RemoteServerUnavailableException(String msg)
        {
            super(msg);
        }
    }
}
