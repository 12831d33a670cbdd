/*
 * Builds a managed proxy around a wrapped module using values from configuration. The constructor
 * reads the proxy name, loads the proxy interface, resolves an exception constructor and sorts the
 * given modules into the wrapped object and an optional ModuleControl. createProxy then hands all
 * of these to PEARProxyServiceManaged.
 */
package com.dorvavia.pear.impl;

import com.dorvavia.management.DetailLevel;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.pear.config.ConfigReadException;
import com.dorvavia.service.management.api.ModuleControl;
import com.dorvavia.service.management.standard.PEARProxyServiceManaged;

import java.lang.reflect.Constructor;

public class FailoverProxyFactory
{
    private static final String PROXY_INTERFACE_NAME = "proxyInterfaceName";

    private static final String PROXY_EXCEPTION_NAME = "proxyExceptionName";

    protected Object contained;
    
    protected Class proxyInterface;

    protected Constructor proxyExceptionConstructor;

    protected ModuleControl moduleControl;

    protected String name;

    public FailoverProxyFactory(ConfigRead config, Object[] modules) throws ConfigReadException
    {
        // A lone module is always the wrapped object, even if it is a ModuleControl. With several
        // modules, each ModuleControl overwrites moduleControl and each other module overwrites
        // contained, so the last of each kind wins. With zero modules, both fields stay null.
        if (modules.length == 1) {
            contained = modules[0];
        } else {
            for (int i = 0; i < modules.length; i++) {
                Object m = modules[i];
                
                if (m instanceof ModuleControl) {
                    moduleControl = (ModuleControl) m;
                } else {
                    contained = m;
                }
            }
        }
        
        this.name = config.getString("name");
        
        String proxyInterfaceClass = config.getString(PROXY_INTERFACE_NAME);

        try {
            // The interface is loaded through the thread's context class loader; a missing class
            // becomes a ConfigReadException.
            this.proxyInterface = Thread
                .currentThread().getContextClassLoader().loadClass(proxyInterfaceClass);
        } catch (ClassNotFoundException e) {
            throw new ConfigReadException("Could not load proxy interface: " + e, e);
        }

        String proxyExceptionClass = config.getString(PROXY_EXCEPTION_NAME);

        try {
            // Each of the three lookup failures is reported as a ConfigReadException naming the
            // configured exception class.
            this.proxyExceptionConstructor = 
                PEARProxyServiceManaged.getExceptionConstructor(proxyExceptionClass);
        } catch (ClassNotFoundException e) {
            throw new ConfigReadException("Could not load proxy exception: " + proxyExceptionClass, e);
        } catch (NoSuchMethodException e) {
            throw new ConfigReadException("No suitable constructor found: " + proxyExceptionClass, e);
        } catch (ClassCastException e) {
            throw new ConfigReadException("Class is not a Throwable: " + proxyExceptionClass, e);
        }
        
    }

    public FailoverProxyFactory(ConfigRead config, Object contained) throws ConfigReadException
    {
        this(config, new Object[] {contained});
    }
    
    public Object createProxy()
    {
        // Each call builds a new proxy from the fields set by the constructor.
        return PEARProxyServiceManaged.createManagedService(proxyInterface,
                contained,
                moduleControl,
                false,
                DetailLevel.FINE,
                DetailLevel.INFO,
                DetailLevel.OFF,    
                name,
                proxyExceptionConstructor);
    }
    
}
