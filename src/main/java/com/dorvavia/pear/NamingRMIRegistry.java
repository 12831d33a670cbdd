/*
 * Wraps a JNDI naming context that serves as an RMI registry. The constructor reads the naming
 * factory, provider url, host, port and protocol from the config. It opens an InitialContext from
 * the factory and url, and builds an RmiEnvironment from protocol, host and port. The lookup,
 * bind, unbind and list methods all go through that one context and turn NamingException into the
 * unchecked ConfigReadException. stop closes the context and sets it to null, so these methods
 * must be called before stop.
 */
package com.dorvavia.pear;

import com.dorvavia.cm.search.index.RmiEnvironment;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.pear.config.ConfigReadException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.rmi.Remote;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

@PublicApi
public class NamingRMIRegistry implements RMIRegistry {
    private final static String CLASS = NamingRMIRegistry.class.getName();
    private final static Logger logger = Logger.getLogger(CLASS);

    /**
     * Set once in the constructor from the protocol, host and port values, not from the provider
     * url.
     */
    private final RmiEnvironment rmiEnvironment;

    /**
     * The raw provider url from config, kept for getRegistryURL; it can differ from the url built
     * for rmiEnvironment.
     */
    protected String url;
    protected String factory;
    protected Context context;
    protected String host;
    protected int port;

    public NamingRMIRegistry(ConfigRead config) {
        logger.entering(CLASS, "Naming extends", config);

        try {

            url = config.getString("java.naming.provider.url");
            factory = config.getString("java.naming.factory.initial");
            host = config.getString("host");
            port = config.getInt("port");
            String protocol = config.getString("protocol");

            Properties contextProperties = new Properties();

            // These strings are the standard JNDI environment keys, equal to
            // Context.INITIAL_CONTEXT_FACTORY and Context.PROVIDER_URL.
            String initFactory = "java.naming.factory.initial";
            String namingUrl = "java.naming.provider.url";

            contextProperties.put(initFactory, factory);
            contextProperties.put(namingUrl, url);

            context = new InitialContext(contextProperties);

            String providerUrl = (protocol + "://" + host + ":" + port);

            rmiEnvironment = new RmiEnvironment(providerUrl, factory);
        } catch (ConfigReadException e) {
            throw e;
        } catch (Throwable t) {
            throw new ConfigReadException("Error initializing Naming", t);
        } finally {
            // Runs on failure too, so the exit is logged even when the constructor throws.
            logger.exiting(CLASS, "Naming");
        }
    }

    /**
     * The context is cleared after closing, so a second stop does nothing.
     */
    public void stop() throws Exception {
        if (context != null) {
            context.close();
            context = null;
        }
    }

    public String getRegistryURL(String name) {
        return url + "/" + name;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    /**
     * The bound object must implement Remote, or a ClassCastException escapes unwrapped.
     */
    public Remote lookup(String name) {
        logger.entering(CLASS, "lookup", name);

        try {
            return (Remote) context.lookup(name);
        } catch (NamingException e) {
            throw new ConfigReadException("Error looking up remote object '"
                                          + name + "'", e);
        } finally {
            logger.exiting(CLASS, "lookup");
        }
    }

    /**
     * Uses rebind, so an existing binding under the same name is replaced, not reported.
     */
    public void bind(String name, Remote obj) {
        // The level check skips building the argument array when FINER logging is off.
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "bind", new Object[]{name, obj});
        }

        try {
            context.rebind(name, obj);
        } catch (NamingException e) {
            throw new ConfigReadException("Error binding remote object '"
                                          + name + "'", e);
        } finally {
            logger.exiting(CLASS, "bind");
        }
    }

    public void unbind(String name) {
        logger.entering(CLASS, "unbind", name);

        try {
            context.unbind(name);
        } catch (NamingException e) {
            throw new ConfigReadException("Error unbinding remote object '"
                                          + name + "'", e);
        } finally {
            logger.exiting(CLASS, "unbind");
        }
    }

    /**
     * Lists the names bound at the context root. Every failure, naming errors included, becomes
     * ConfigReadException.
     */
    public String[] list() {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "list");
        }

        try {
            // The empty name refers to the context itself, so only its direct bindings are listed.
            NamingEnumeration enumeration = context.list("");
            ArrayList names = new ArrayList();

            while (enumeration.hasMore()) {
                NameClassPair b = (NameClassPair) enumeration.next();

                names.add(b.getName());
            }

            enumeration.close();

            return (String[]) names.toArray(new String[names
                                                       .size()]);
        } catch (Exception e) {
            throw new ConfigReadException("Error listing '" + e, e);
        } finally {
            logger.exiting(CLASS, "list");
        }
    }

    /**
     * list never returns null, so the result is always a fixed-size list backed by the array.
     */
    public List listAsList() {
        String[] list = list();

        return (list != null) ? Arrays.asList(list) : null;
    }

    public RmiEnvironment getRmiEnvironment() {
        return rmiEnvironment;
    }
}
