package com.dorvavia.cm.search.index;

import com.dorvavia.config.ConfigUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.Serializable;

/**
 * A class for holding RMI configuration
 */
@PublicApi
public class RmiEnvironment implements Serializable
{
    /**
     * Fixed so serialized forms stay readable across builds of this class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Every constructor overwrites these defaults; constructors and setters reject null, so both
     * fields are never null.
     */
    private String _providerUrl = DEFAULT_PROVIDER_URL;
    
    private String _initialContextFactory = DEFAULT_INITIAL_CONTEXT_FACTORY;
    
    /**
     * Referenced by the field initialisers above; as compile-time constants they can be declared
     * after them.
     */
    public final static String DEFAULT_PROVIDER_URL = "rmi://localhost:1099/";
    
    public final static String DEFAULT_INITIAL_CONTEXT_FACTORY =
        "com.sun.jndi.rmi.registry.RegistryContextFactory"; 
    
    /**
     * Construct a new RmiEnvironment with the specified settings, declaring
     * which url to use for connecting to the RMI registry and the factory
     * to use (the default is
     * "com.sun.jndi.rmi.registry.RegistryContextFactory").
     * 
     * @param providerUrl The url of rmi registry to use, something like
     *                    "rmi://localhost:1099/" (the default) or "rmi://registry.example:1098/".
     *                    
     * @param initialContextFactory The fully qualified classname of the context
     *                    factory to use.
     * @throws IllegalArgumentException If any of the arguments is null.
     */
    public RmiEnvironment(String providerUrl, String initialContextFactory) 
        throws IllegalArgumentException
    {
        // Both checks run before any assignment; a null argument throws IllegalArgumentException
        // and no instance is created.
        ConfigUtil.checkNotNullParam(
                providerUrl, "providerUrl");
        ConfigUtil.checkNotNullParam(
                initialContextFactory, "initialContextFactory");
        
        _providerUrl = providerUrl;
        _initialContextFactory = initialContextFactory;
    }
    
    /**
     * Construct a new RmiEnvironment with the specified settings, declaring
     * which url to use for connecting to the RMI registry (the factory used
     * will be DEFAULT_INITIAL_CONTEXT_FACTORY).
     * 
     * @param providerUrl The url of rmi registry to use, something like
     *                    "rmi://localhost:1099/" (the default) or "rmi://registry.example:1098/".
     */
    public RmiEnvironment(String providerUrl) throws IllegalArgumentException
    {
        this(providerUrl, DEFAULT_INITIAL_CONTEXT_FACTORY);
    }
    
    /**
     * Construct a new RmiEnvironment with the defaults DEFAULT_PROVIDER_URL
     * and DEFAULT_INITIAL_CONTEXT_FACTORY.
     */
    public RmiEnvironment()
    {
        this (DEFAULT_PROVIDER_URL, DEFAULT_INITIAL_CONTEXT_FACTORY);
    }
    
    /**
     * Construct a new RmiEnvironment as a clone of the specified
     * RmiEnvironment.
     * 
     * @param rmiEnvironment The rmi environment to copy.
     * 
     * @throws IllegalArgumentException if the argument or any of its
     *  values is null.
     */
    public RmiEnvironment(RmiEnvironment rmiEnvironment)
        throws IllegalArgumentException
    {
        ConfigUtil.checkNotNullParam(
            rmiEnvironment, "rmiEnvironment");

        // Goes through the setters so the copy re-checks the source's values for null; the
        // source's fields are read directly.
        setProviderUrl(rmiEnvironment._providerUrl);
        setInitialContextFactory(rmiEnvironment._initialContextFactory);
    }

    public String getProviderUrl()
    {
        return _providerUrl;
    }
    
    /**
     * Set the url to the RMI registry that should be used by the client.
     * 
     * @param providerUrl The url of rmi registry to use, something like
     *                    "rmi://localhost:1099/" (the default) or "rmi://registry.example:1098/".
     * @throws IllegalArgumentException If the argument is null.
     */
    public void setProviderUrl(String providerUrl)
        throws IllegalArgumentException
    {
        // A null argument throws before assignment, so the previous value is kept.
        ConfigUtil.checkNotNullParam(
            providerUrl, "providerUrl");
        
        _providerUrl = providerUrl;
    }
    
    public String getInitialContextFactory()
    {
        return _initialContextFactory;
    }
    
    /**
     * Set the class that should be used as initial context factory when
     * connecting to the RMI registry.
     * 
     * The default is
     * "com.sun.jndi.rmi.registry.RegistryContextFactory".
     * 
     * @param initialContextFactory the fully qualified classname of the context
     *                    factory to use, default DEFAULT_INITIAL_CONTEXT_FACTORY.
     * @throws IllegalArgumentException if the given class name is null.        
     */
    public void setInitialContextFactory(String initialContextFactory)
        throws IllegalArgumentException
    {
        ConfigUtil.checkNotNullParam(
            initialContextFactory, "initialContextFactory");
        
        _initialContextFactory = initialContextFactory;
    }
    
    public String toString()
    {
        return "<" + 
            "providerUrl=\'" + _providerUrl + "\', " +
            "initialContextFactory=\'" + _initialContextFactory + "\'" +
            ">";
    }
}
