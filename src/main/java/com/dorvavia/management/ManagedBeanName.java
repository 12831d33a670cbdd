package com.dorvavia.management;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * A hashtable that also provides access to each key as a string and a method
 * toString giving an ObjectName style string so that it can be used for
 * caching.
 *
 *
 * Managed beans are registered and accessed using this object name. The object
 * name gives each managed bean wide information about where it is currently
 * deployed. See {@link javax.management.ObjectName} for more information about object
 * names.
 * 
 * A managed bean might be registered with the following managed bean name
 * <code>host=one,application=myapp,module=mymodule,component=MyMBean</code>
 * 
 * It is the responsibilty of each managed bean (or its framework) to
 * create an object name that best matches to its own point of view. For
 * instance, if an entire application is monitored using only a single managed
 * bean responsible for gathering information about the whole application, would
 * it make sense to skip the <code>module</code> key. For an MBean part of a
 * service in a "module", it makes sense to use all these keys.
 */
@PublicApi
public interface ManagedBeanName
{
    /**
     * The domain is implicitly part of every object name. It is optional to
     * specify it in this set of keys, but if it is the case, it OVERRIDES
     * the implicit domain.
     */
    public static final String DOMAIN = "domain";

    /**
     * The name of a host, as reported by {@link java.net.InetAddress}.
     */
    public static final String HOST = "host";
    
    /**
     * The name of the application. An application can be a machine or the combination
     * of a number of web applications and background processes. An application might
     * contain more than one physical host.
     * 
     * A typical application could be the number of services running in a single web
     * container or '/', for that matter, the web container itself.
     */
    public static final String APPLICATION = "application";
    
    /**
     * The module is intended for separating different configurable components
     * in though an application.
     */
    public static final String MODULE = "module";
    
    /**
     * Identifies an instance of a component that belongs to an application. A component
     * could represent a web application, a set of servlets or a JAXB String => Object
     * map. A typical Java package could be a component.
     */
    public static final String COMPONENT = "component";
    
    /**
     * The detail level of the MBean if there are more than one MBean with
     * different details registered.
     */
    public static final String DETAIL_LEVEL = "detailLevel";
    
    /**
     * The group that this MBean belongs to. This is useful if there exists
     * more than one MBean in the same branch. One of the MBeans should be
     * the group parent.
     */
    public static final String GROUP = "group";
    
    /**
     * A name that identifies the MBean among every bean of the same component
     * and mode.
     */
    public static final String NAME = "name";

    /**
     * Keys ordered from the broadest scope, host, down to the narrowest, name. DOMAIN is not among
     * them.
     */
    public static final String [] SORT_ORDER =
    {
        HOST,
        APPLICATION,
        MODULE,
        COMPONENT,
        DETAIL_LEVEL,
        GROUP,
        NAME
    };
    
    /**
     * Get the value of a key.
     * @param key the key
     * @return the value of the key
     */
    public String get (String key);

    /**
     * Get all keys.
     * @return all keys
     */
    public String [] getKeys ();
    
    /**
     * Returns an ObjectName string representation of this set of keys.
     * 
     * @see javax.management.ObjectName
     */
    public String toString ();
}
