/*
 * Wraps a Java RMI registry described by config: host, port and isLocal, plus protocol and an
 * initial context factory that only feed the RmiEnvironment. The constructor only reads config;
 * startRegistry then either creates a registry on the port or obtains a reference to an existing
 * one, and stop unexports a registry this object created. lookup, bind, unbind and list go through
 * java.rmi.Naming with URLs built from baseName, so they reach host:port whether or not
 * startRegistry ran. Checked RMI failures are rethrown as ConfigReadException.
 */
package com.dorvavia.pear;

import com.dorvavia.cm.search.index.RmiEnvironment;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.pear.config.ConfigReadException;
import com.dorvavia.pear.management.DorvaviaMBean;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NoSuchObjectException;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A small class that provides an interface to an instance of RMI Registry.
 */
@PublicApi
public class SUNRMIRegistry implements SUNRMIRegistryMBean, RMIRegistry, DorvaviaMBean 
{
    private static final String CLASS = SUNRMIRegistry.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS);

    private final RmiEnvironment rmiEnvironment;
    private final String name;

    private boolean isRunning;

    /**
     * The host where the RMI registry is to be found.
     */
    protected String rmiRegistryHost; 

    /**
     * The port number where the RMI registry is to be created or found.
     */
    protected int rmiRegistryPort;

    /**
     * Tells if this object is responsible for creating the Registry. If
     * true the registry is created. If this variable is false the registry
     * is assumed to exist and an attempt is made to get a reference to it.
     */
    protected boolean isLocal;

    /**
     * //host:port/
     */
    protected String baseName;


    /* The registry created or located by startRegistry(). */
    protected Registry registry;

    public SUNRMIRegistry(ConfigRead config) {
        logger.entering(CLASS, "SUNRMIRegistry", config);

        try {
            this.name = config.getString("name", false);

            this.rmiRegistryHost = config.getString("host");
            this.rmiRegistryPort = config.getInt("port");
            this.isLocal = config.getBoolean("isLocal");

            String initialContextFactory = config.getString("java.naming.factory.initial");
            String providerUrl = config.getString("protocol") + "://" + rmiRegistryHost + ":" +
                rmiRegistryPort;

            rmiEnvironment = new RmiEnvironment(providerUrl, initialContextFactory);
            // With the same values baseName is //localhost:1099/.
            baseName = "//" + this.rmiRegistryHost + ":" + this.rmiRegistryPort + "/";
        } catch (ConfigReadException e) {
            // Config errors pass through unchanged; any other failure is wrapped below.
            throw e;
        } catch (Throwable t) {
            throw new ConfigReadException("Error initializing RemoteServer", t);
        } finally {
            logger.exiting(CLASS, "SUNRMIRegistry");
        }
    }
    
    /**
     * Does nothing; the registry is created or located only by startRegistry.
     */
    public void start() throws Exception {        
    }

    /**
     * Call this method if you want the registry to be started now
     * @throws Exception
     */
    public void startRegistry() throws Exception {
        logger.entering(CLASS, "start");

        try {
            // Only the local branch sets isRunning, so for a remote registry every call fetches a
            // new reference and isRunning stays false.
            if (! isRunning) {
                if (isLocal) {
                    // Fails with a RemoteException if no registry can be exported on that port.
                    this.registry = LocateRegistry.createRegistry(rmiRegistryPort);
                    logger.logp(Level.FINE, CLASS, "start", "registry created");

                    isRunning = true;
                } else {
                    this.registry = LocateRegistry.getRegistry(rmiRegistryHost, rmiRegistryPort);
                    logger.logp(Level.FINE, CLASS, "start", "registry found");
                }
            }
        } finally {
            logger.exiting(CLASS, "start");
        }
    }

    public void stop() {
        logger.entering(CLASS, "stop");

        try {
            // Only a registry this object created is unexported; a located remote registry is left
            // alone.
            if(isRunning && isLocal) {
                // Unexporting without force returns false while calls are in progress; the second
                // attempt forces it.
                isRunning = ! UnicastRemoteObject.unexportObject(registry, false);
                if (isRunning) {
                    logger.logp(Level.FINE, CLASS, "stop", "Pending connections");
                    isRunning = ! UnicastRemoteObject.unexportObject(registry, true);
                }
                logger.logp(Level.FINE, CLASS, "stop", "registry stopped");
            }
        } catch (NoSuchObjectException e) {
            // Logged rather than thrown, so stop never fails on an object that is not exported.
            logger.logp(Level.SEVERE, CLASS, "stop", "Internal error: object not exported", e);
        } finally {
            logger.exiting(CLASS, "stop");
        }
    }

    public String getRegistryURL(String name) {
        // For name Foo this gives //localhost:1099/Foo.
        return baseName + name;
    }

    public String getHost()
    {
        return rmiRegistryHost;
    }

    public int getPort()
    {
        return rmiRegistryPort;
    }
    
    public Remote lookup(String name) {
        logger.entering(CLASS, "lookup", name);

        try {
            return Naming.lookup(getRegistryURL(name));
        } catch (NotBoundException e) {
            throw new ConfigReadException("Error looking up remote object '" +
                name + "'", e);
        } catch (MalformedURLException e) {
            throw new ConfigReadException("Error looking up remote object '" +
                name + "'", e);
        } catch (RemoteException e) {
            throw new ConfigReadException("Error looking up remote object '" +
                name + "'", e);
        } finally {
            logger.exiting(CLASS, "lookup");
        }
    }

    public void bind(String name, Remote obj) {
        if (logger.isLoggable(Level.FINER)){
            logger.entering(CLASS, "bind", new Object[] { name, obj });
        }
        try {
            // rebind replaces any existing binding, so binding a name twice does not fail.
            Naming.rebind(getRegistryURL(name), obj);
        } catch (MalformedURLException e) {
            throw new ConfigReadException("Error binding remote object '" +
                name + "'" + " (" + obj + ")", e);
        } catch (RemoteException e) {
            throw new ConfigReadException("Error binding remote object '" +
                name + "'" + " (" + obj + ")", e);
        } finally {
            logger.exiting(CLASS, "bind");
        }
    }

    public void unbind(String name) {
        logger.entering(CLASS, "unbind", name);
        try {
            // Builds the same URL as getRegistryURL.
            Naming.unbind(baseName + name);
        } catch (MalformedURLException e) {
            throw new ConfigReadException("Error unbinding remote object '" +
                name + "'", e);
        } catch (NotBoundException e) {
            throw new ConfigReadException("Error unbinding remote object '" +
                name + "'", e);
        } catch (RemoteException e) {
            throw new ConfigReadException("Error unbinding remote object '" +
                name + "'", e);
        } finally {
            logger.exiting(CLASS, "unbind");
        }
    }

    public String[] list() {
        if (logger.isLoggable(Level.FINER)){
            logger.entering(CLASS, "list", new Object[0]);
        }
        try {
            // Naming.list returns the bound names in URL form.
            return Naming.list(baseName);
        } catch (Exception e) {
            throw new ConfigReadException("Error listing '" + baseName + "'", e);
        } finally {
            logger.exiting(CLASS, "list");
        }
    }

    public List listAsList() {
        String[] list = list();

        // Arrays.asList gives a fixed-size view of the array.
        return list != null ? Arrays.asList(list) : null;
    }

    public RmiEnvironment getRmiEnvironment() {
        return rmiEnvironment;
    }

    public String getName() {
        return name;
    }

    public boolean isRunning() {
        // True only while a locally created registry is exported.
        return isRunning;
    }
}
