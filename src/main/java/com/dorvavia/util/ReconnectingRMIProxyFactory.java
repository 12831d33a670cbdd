package com.dorvavia.util;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.lang.reflect.Proxy;
import java.util.logging.Logger;

import javax.naming.Context;

/**
 * Factory to return a dynamic proxy class for a stub to a RMI component. This
 * will "reconnect" to RMI components if the remote host is restarted while this
 * application is running.
 */
@PublicApi
public class ReconnectingRMIProxyFactory
{
    protected final static String CLASS =
        ReconnectingRMIProxyFactory.class.getName();

    protected static Logger logger = Logger.getLogger(CLASS);

    /**
     * Factory method to return a proxy to a reconnecting RMI stub.
     */
    public static Object createProxy(Object remoteObject, Context remoteContext,
                    String remoteName, Class localClass)
    {
        // The proxy implements only localClass and uses the remote object's class loader. The
        // context and name are kept so the handler can look the object up again.
        return Proxy.newProxyInstance(remoteObject.getClass().getClassLoader(),
                        new Class[] { localClass },
                        new ReconnectingRMIProxyInvocationHandler(
                                        remoteObject, remoteContext,
                                        remoteName, localClass));
    }
}
