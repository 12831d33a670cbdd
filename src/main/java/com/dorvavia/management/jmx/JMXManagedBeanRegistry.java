/*
 * Registers application objects with a JMX MBeanServer under a ManagedBeanName and unregisters
 * them later by that same name. Registration wraps the object in a dynamic proxy limited to the
 * given interface. The proxy's handler puts back the context class loader captured at registration
 * around every call. The proxy then becomes an MBean: a DynamicMBeanWrapper for
 * DynamicManagedObject, otherwise a StandardMBean, with fallbacks when StandardMBean cannot be
 * loaded. The ObjectName the server reports back is kept per ManagedBeanName in a synchronized
 * map, which unregistration checks first and getRegisteredManagedBeanNames lists. A missing
 * server, interface or implementer, or an implementer that lacks the interface, only logs a
 * warning; errors from JMX propagate.
 */
package com.dorvavia.management.jmx;

import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.management.DynamicManagedObject;
import com.dorvavia.management.DynamicManagedObjectWrapper;
import com.dorvavia.management.ManagedBeanName;
import com.dorvavia.management.ManagedBeanRegistry;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

/**
 * An implementation of {@link ManagedBeanRegistry} which uses JMX
 * to register the beans.
 * 
 * Note that this object does not verify that you are passing the same
 * ManagedBeanName for register and unregister.
 *
 */
@PublicApi
public class JMXManagedBeanRegistry
    implements ManagedBeanRegistry
{
    private static final Logger LOG = LogUtil.getLog();

    private static final String CLASS = JMXManagedBeanRegistry.class.getName();

    /**
     * Server that receives every registration; may be null, in which case register returns false
     * and unregister only logs a warning.
     */
    private MBeanServer _mBeanServer;

    /**
     * Mapping from ManagedBeanName to the JMX ObjectName the MBean server
     * registered it under, used when unregistering.
     */
    private Map<ManagedBeanName, ObjectName> _objectNameMapper;

    public JMXManagedBeanRegistry(MBeanServer mBeanServer)
    {
        _mBeanServer = mBeanServer;
        // Wrapped with synchronizedMap so register, unregister and getRegisteredManagedBeanNames
        // can reach the shared HashMap from different threads.
        _objectNameMapper = Collections.synchronizedMap(new HashMap<ManagedBeanName, ObjectName>());
    }

    /**
     * @return true if the bean was registered.
     */
    @SuppressWarnings("unchecked")
    private static boolean jmxRegisterManagedBean(ManagedBeanName managedBeanName, 
            Object managedBean, Class<?> managedBeanInterface, MBeanServer mBeanServer,
            Map<ManagedBeanName, ObjectName> objectNameMapper) 
        throws Exception
    {
        // Level is read once so the entering record here and the exiting record in finally are
        // either both written or both skipped.
        boolean trace = LOG.isLoggable(Level.FINER);
        if (trace) {
            LOG.entering(CLASS, "jmxRegisterManagedBean", new Object [] {
                    managedBeanName, managedBean, managedBeanInterface, mBeanServer });
        }

        try {
            if (mBeanServer != null) {
                Object mBean = null;
                // The checks run in this order so isInstance and getClass are reached only with a
                // non-null interface and implementer.
                if (managedBeanInterface == null) {
                    LOG.warning("No interface, can not register " + managedBeanName);
                } else if (managedBean == null) {
                    LOG.warning("No implementer, can not register " + managedBeanName);
                } else if (managedBeanInterface.isInstance(managedBean)) {
                    boolean debug = LOG.isLoggable(Level.FINE);
                    ClassLoader loader = null;
                    try {
                        // Loader current at registration time; each later call through the proxy
                        // makes it the context loader again. If reading it is refused, loader
                        // stays null and calls run under the calling thread's own loader.
                        loader = Thread.currentThread().getContextClassLoader();
                    } catch (SecurityException e) {
                        LOG.warning("Not allowed to getContextClassLoader(): " + e);
                        LOG.log(Level.FINER,"Full stack trace", e);
                    }
                    InvocationHandler ih = new MBeanInvocationHandler(managedBean, loader);

                    // The proxy implements only managedBeanInterface, so JMX can reach that
                    // interface's methods and no other public method of the implementer.
                    Object implProxy = Proxy.newProxyInstance(loader, 
                            new Class[] { managedBeanInterface }, 
                            ih);

                    // Exact class match only: an interface that merely extends
                    // DynamicManagedObject goes down the StandardMBean path.
                    if (DynamicManagedObject.class.equals(managedBeanInterface)) {
                        mBean = new DynamicMBeanWrapper((DynamicManagedObject) implProxy);
                        if (debug) {
                            LOG.fine("Using a DynamicMBeanWrapper for " + managedBeanName);
                        }
                    } else {
                        try {
                            // StandardMBean builds attributes and operations from the interface;
                            // for example getFoo() becomes readable attribute Foo, isBar()
                            // attribute Bar, and a void foobar() an operation.
                            mBean = StandardMBeanUtil.createBean(implProxy, managedBeanInterface);
                            if (debug) {
                                LOG.fine("Using a StandardMBean for " + managedBeanName);
                            }
                        } catch (NoClassDefFoundError e) {
                            // StandardMBean is not available; fall back below.
                        }
                    }
                    // Reached only when StandardMBean could not be loaded. The implementer itself
                    // is registered if it follows the standard MBean naming rule; otherwise the
                    // proxy is adapted through DynamicManagedObjectWrapper.
                    if (mBean == null) {
                        // Example: class a.b.Test$MyClass with interface a.b.Test$MyClassMBean
                        // matches, so the raw object (not the proxy) is registered and its calls
                        // skip the context loader switch.
                        if (managedBeanInterface.getName().equals(managedBean.getClass().getName() + "MBean")) {
                            mBean = managedBean;
                            if (debug) {
                                LOG.fine(managedBeanName + " is a standard non-dynamic MBean");
                            }
                        } else {
                            mBean = new DynamicMBeanWrapper(
                                    new DynamicManagedObjectWrapper(implProxy, managedBeanInterface));
                            LOG.warning(new StringBuilder().append(managedBeanName)
                                    .append(" is wrapped as a DynamicManagedObject")
                                    .append(" since there is no JMX 1.2 support").toString());
                        }
                    }
                    // The ObjectName constructor throws MalformedObjectNameException when the
                    // name's string form is not a valid JMX name; that error and any registerMBean
                    // failure, such as a name already in use, propagate and leave the map
                    // unchanged.
                    ObjectName objectName = new ObjectName(managedBeanName.toString());
                    ObjectInstance oi = mBeanServer.registerMBean(mBean, objectName);
                    // Keyed by managedBeanName, so a later registration under an equal key
                    // overwrites the earlier entry.
                    objectNameMapper.put(managedBeanName, oi.getObjectName());

                    LOG.fine("Registered MBean " + managedBeanName);

                    // The server may have registered the bean under another
                    // ObjectName than the one requested.
                    return true;
                } else {
                    LOG.warning("Implementer class " + managedBean.getClass().getName() + 
                            " does not implement interface " + managedBeanInterface.getName() + 
                            ", can not register " + managedBeanName);
                }
            } else {
                LOG.warning("No mbean server available, can not register " + managedBeanName);
            }

            // Every warning branch above ends here, with nothing registered and the map unchanged.
            return false;
        } finally {
            if (trace)
                LOG.exiting(CLASS, "jmxRegisterManagedBean");
        }
    }

    /**
     * Unregisters managedBeanName, using the ObjectName it was registered
     * under if known, otherwise an ObjectName built from managedBeanName.
     */
    private static void jmxUnregisterManagedBean(ManagedBeanName managedBeanName, 
            MBeanServer mBeanServer,
            Map<ManagedBeanName, ObjectName> objectNameMapper) 
        throws Exception
    {
        boolean trace = LOG.isLoggable(Level.FINER);

        if (trace)
            LOG.entering(CLASS, "jmxUnregisterManagedBean", new Object [] { managedBeanName, mBeanServer });
        try {
            if (mBeanServer != null) {
                // The recorded server-side name is tried first so beans the server renamed are
                // found; names never recorded fall back to their own string form.
                ObjectName objectName = objectNameMapper.get(managedBeanName);
                if (objectName == null) {
                    objectName = new ObjectName(managedBeanName.toString());
                }

                // Will throw an exception if the MBean is not registered.

                mBeanServer.unregisterMBean(objectName);
                // Removal happens only after unregisterMBean returns; if it throws, the entry
                // stays and still appears in getRegisteredManagedBeanNames.
                objectNameMapper.remove(managedBeanName);

                LOG.fine("Unregistered MBean " + managedBeanName);
            } else {
                LOG.warning("No mbean server available, can not unregister " + managedBeanName);
            }
        } finally {
            if (trace)
                LOG.exiting(CLASS, "jmxUnregisterManagedBean");
        }
    }

    /**
     * Delegates to the static helper with this instance's server and map; returns false for each
     * condition that only logs a warning.
     */
    @Override
    public boolean registerManagedBean(ManagedBeanName managedBeanName, 
            Object managedBean, Class managedBeanInterface) 
        throws Exception
    {
        boolean trace = LOG.isLoggable(Level.FINER);

        if (trace)
            LOG.entering(CLASS, "registerManagedBean", new Object [] { managedBeanName, managedBean, managedBeanInterface });
        try {
            return jmxRegisterManagedBean(managedBeanName, managedBean, managedBeanInterface, 
                    _mBeanServer, _objectNameMapper);
        } finally {
            if (trace)
                LOG.exiting(CLASS, "registerManagedBean");
        }

    }

    /**
     * Delegates to the static helper; exceptions from the server, such as
     * InstanceNotFoundException for a name that was never registered, reach the caller.
     */
    @Override
    public void unregisterManagedBean(ManagedBeanName managedBeanName) throws Exception
    {
        boolean trace = LOG.isLoggable(Level.FINER);
        if (trace)
            LOG.entering(CLASS, "unregisterManagedBean", new Object[] { managedBeanName });
        try {
            jmxUnregisterManagedBean(managedBeanName, _mBeanServer, _objectNameMapper);
        } finally {
            if (trace)
                LOG.exiting(CLASS, "unregisterManagedBean");
        }
    }

    
    /**
     * Snapshot of the names in the map, in no set order, or an empty array when none are
     * registered; later map changes do not affect the returned array.
     */
    public ManagedBeanName[] getRegisteredManagedBeanNames() {
        return _objectNameMapper.keySet().toArray(new ManagedBeanName[0]);
    }


    /**
     * Forwards every proxy call to the real implementer while the class loader captured at
     * registration is the context loader.
     */
    private static class MBeanInvocationHandler
        implements InvocationHandler
    {
        Object _beanImpl;
        /**
         * A weak reference, so the handler, and with it a registered MBean, does not by itself
         * keep the loader reachable; once the loader is collected, calls run without a switch.
         */
        WeakReference<?> _loader;

        public MBeanInvocationHandler(Object beanImpl, ClassLoader loader) {
            _beanImpl = beanImpl;
            _loader = (loader != null) ?
                    new WeakReference<Object>(loader) :
                        null;
        }


        @Override
        public Object invoke(Object proxy, Method method, Object[] args) 
            throws Throwable 
        {
            // unwrap proxy class for .equals(proxy) check
            if ("equals".equals(method.getName()) && 
                    Object.class.equals(method.getDeclaringClass()) && 
                    args.length == 1)
            {
                Object arg = args[0];
                // When the argument is another proxy made here, it is replaced in args by that
                // proxy's implementer, so proxyA.equals(proxyB) runs as implA.equals(implB).
                if (arg != null && Proxy.isProxyClass(arg.getClass())) {
                    arg = Proxy.getInvocationHandler(arg);
                    if (arg instanceof MBeanInvocationHandler) {
                        args[0] = ((MBeanInvocationHandler) arg)._beanImpl;
                    }
                }
            }

            // Holds the previous context loader, or null when no switch was made, which tells
            // resetLoader to leave the thread alone.
            ClassLoader oldLoader = setLoader();
            try {
                return method.invoke(_beanImpl, args);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                // Rethrows what the implementer threw, so JMX callers see that exception rather
                // than InvocationTargetException.
                throw cause != null ? cause : e;
            } finally {
                resetLoader(oldLoader);
            }
        }

        protected ClassLoader setLoader() {
            // _loader is null when no loader was captured, and get() returns null once the loader
            // has been collected.
            ClassLoader loader = (ClassLoader) ((_loader != null) ? _loader.get() : null);
            if (loader != null) {
                try {
                    ClassLoader oldLoader = Thread.currentThread().getContextClassLoader();
                    Thread.currentThread().setContextClassLoader(loader);
                    return oldLoader;
                } catch (SecurityException e) {
                    LOG.logp(Level.FINER, getClass().getName(), "setLoader", 
                            "Not allowed to setContextClassLoader()", e);
                }
            }
            return null;
        }

        protected void resetLoader(ClassLoader loader) {
            if (loader != null)
                Thread.currentThread().setContextClassLoader(loader);
        }

    }
}
