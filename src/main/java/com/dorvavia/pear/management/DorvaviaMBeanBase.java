/*
 * Implements DorvaviaMBean as an RMI server object. When remoteName is set, it exports itself on
 * the default RMI port and binds under that name in the application's "RMIRegistry" module. start
 * and stop check isRunning, so repeated calls do nothing. Without a remote name they only flip the
 * flag. The names come either from the constructor argument or from the config keys "remoteName"
 * and "name".
 */
package com.dorvavia.pear.management;

import com.dorvavia.pear.ApplicationFactory;
import com.dorvavia.pear.RMIRegistry;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.rmi.NoSuchObjectException;
import java.rmi.server.RemoteServer;
import java.rmi.server.UnicastRemoteObject;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base class for remotely exported MBean services.
 */
@PublicApi
public class DorvaviaMBeanBase extends RemoteServer implements DorvaviaMBean
{
    private static final String CLASS = DorvaviaMBeanBase.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS);

    protected boolean isRunning;
    protected String remoteName;
    protected String name;

    /**
     * name stays null with this constructor.
     */
    protected DorvaviaMBeanBase(String remoteName)
    {
        logger.entering(CLASS, "DorvaviaMBeanBase", remoteName);
        try
        {
            this.remoteName = remoteName;
        }
        finally
        {
            logger.exiting(CLASS, "DorvaviaMBeanBase");
        }
    }

    protected DorvaviaMBeanBase(ConfigRead config)
    {
        logger.entering(CLASS, "DorvaviaMBeanBase", config);
        try
        {
            remoteName = config.getString("remoteName", false);
            name = config.getString("name", false);
        }
        finally
        {
            logger.exiting(CLASS, "DorvaviaMBeanBase");
        }
    }

    public void start() throws Exception
    {
        logger.entering(CLASS, "start");

        try
        {
            // isRunning becomes true only after export and bind succeed. An exception from either
            // propagates and leaves it false.
            if (!isRunning)
            {
                if (remoteName != null)
                {
                    // Export and bind in the RMI registry only when a remote name is configured
                    UnicastRemoteObject.exportObject(this, ApplicationFactory.getDefaultRMIPort());
                    RMIRegistry registry = (RMIRegistry) ApplicationFactory.getApplication()
                            .getModule("RMIRegistry");

                    registry.bind(remoteName, this);
                }

                isRunning = true;

                logger.logp(Level.FINE, CLASS, "start", "Remote service '" + remoteName
                        + "' started successfully");
            }
        }
        finally
        {
            logger.exiting(CLASS, "start");
        }
    }

    public void stop()
    {
        logger.entering(CLASS, "stop");

        try
        {
            if (isRunning)
            {
                if (remoteName != null)
                {
                    RMIRegistry registry = (RMIRegistry) ApplicationFactory.getApplication()
                            .getModule("RMIRegistry");

                    registry.unbind(remoteName);

                    // A non-forced unexport returns false while calls are still in progress. In
                    // that case isRunning stays true.
                    isRunning = !UnicastRemoteObject.unexportObject(this, false);
                }
                else
                {
                    isRunning = false;
                }

                logger.logp(Level.FINE, CLASS, "stop", "Remote service '" + remoteName
                        + "' stopped successfully");
            }
        }
        catch (NoSuchObjectException e)
        {
            // Thrown when unexport finds the object not exported. Here the registry entry has
            // already been unbound, and isRunning keeps its previous value.
            logger.logp(Level.SEVERE, CLASS, "stop", "Internal error: object not exported", e);
        }
        finally
        {
            logger.exiting(CLASS, "stop");
        }
    }

    /**
     * Reflects only whether a remote name is configured, not whether start has run.
     */
    public boolean isExported()
    {
        return remoteName != null;
    }

    public boolean isRunning()
    {
        return isRunning;
    }

    public String getName()
    {
        return name;
    }
}
