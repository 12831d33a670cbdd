package com.dorvavia.cm.client.impl;

import com.dorvavia.management.RemoteClient;

import java.lang.reflect.UndeclaredThrowableException;
import java.rmi.NoSuchObjectException;

import javax.ejb.NoSuchEntityException;
import javax.management.InstanceNotFoundException;

/**
 * The JBoss checks in isRetryException are OR-ed after the AND. They therefore force a retry even
 * when the base client would not retry.
 */
public abstract class AbstractEjbRemoteClient extends RemoteClient
{

    protected AbstractEjbRemoteClient(String address)
    {
        super(address);
    }

    /**
     * Retries whatever the base client retries, except a NoSuchEntityException
     * wrapped in a NoSuchObjectException. Also retries when the JBoss client
     * proxy reports the EJB container as down or the EJB as undeployed.
     */
    public boolean isRetryException(Exception e)
    {
        // GENERAL EJB CLIENT:

        return super.isRetryException(e) && !isWrappedNoSuchEntityException(e)
        // JBOSS-SPECIFIC:
                || isJBossClientProxyDetectsEJBContainerDownException(e)
                || isJBossClientProxyDetectsEJBUndeployedException(e);
    }

    /**
     * The JBoss proxy reports a stopped EJB container as an InstanceNotFoundException wrapped in
     * UndeclaredThrowableException.
     */
    private boolean isJBossClientProxyDetectsEJBContainerDownException(
            Exception e)
    {
        return e instanceof UndeclaredThrowableException
                && e.getCause() instanceof InstanceNotFoundException;
    }

    /**
     * Checks for an IllegalArgumentException thrown from the JBoss MBean
     * registry, which indicates that the EJB has been undeployed.
     */
    private boolean isJBossClientProxyDetectsEJBUndeployedException(Exception e)
    {
        if (e instanceof IllegalArgumentException) {
            StackTraceElement[] elements = e.getStackTrace();

            if (elements != null && elements.length > 0) {
                // Only the frame where the exception was created is checked. An empty stack trace
                // never matches.
                return "org.jboss.mx.server.registry.BasicMBeanRegistry"
                        .equals(elements[0].getClassName());
            }
        }

        return false;
    }

    /**
     * A NoSuchEntityException inside a NoSuchObjectException is never retried, even if the base
     * client would retry it.
     */
    private boolean isWrappedNoSuchEntityException(Exception e)
    {
        return e instanceof NoSuchObjectException
                && e.getCause() instanceof NoSuchEntityException;
    }

}
