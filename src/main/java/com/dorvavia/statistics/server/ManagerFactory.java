package com.dorvavia.statistics.server;

import com.dorvavia.statistics.server.impl.ManagerBaseImpl;

import java.util.Calendar;
import java.util.logging.Logger;

/**
 * Holds one shared instance. The protected constructor still allows subclasses.
 */
public class ManagerFactory
{
    protected static final String CLASS = ManagerFactory.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    protected static ManagerFactory factory = new ManagerFactory();

    protected ManagerFactory()
    {
    }

    /**
     * Gets the shared ManagerFactory instance.
     */
    public static ManagerFactory getManagerFactory()
    {
        return factory;
    }

    /**
     * Creates a local manager using the given storage directory and starts its task handler.
     */
    public static ServerManager createLocalManager(Calendar calendar,String storageDirectory)
    {
        // The first argument is passed as null. postInit runs before startTaskHandler, and the
        // manager is returned with its task handler already started.
        ManagerBaseImpl m = new ManagerBaseImpl( null, calendar, storageDirectory );
        m.postInit();
        m.startTaskHandler();
        return m;
    }


}
