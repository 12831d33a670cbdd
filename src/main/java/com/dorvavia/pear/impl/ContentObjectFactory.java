/*
 * Creates and caches one object per content entry, choosing for each entry between a remote JNDI
 * lookup, a remote factory call, a JMX MBean proxy, a local factory call or a reflective
 * constructor call. The ObjectDefinition passed at construction drives every choice: createObject
 * asks it for names and then dispatches to one of the protected create methods. Results are cached
 * by content id in contentIdMap, so later calls return the same object unless creation is forced.
 * Module containers and opened JMX connectors are collected along the way, and stop() closes the
 * connectors and forgets the containers.
 */
package com.dorvavia.pear.impl;

import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.pear.CreateException;
import com.dorvavia.pear.config.impl.ConfigReadImpl;
import com.dorvavia.service.management.api.ContainedModule;
import com.dorvavia.service.management.api.UnmanagedModuleContainerProvider;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

public class ContentObjectFactory
{
    /**
     * Class name passed as the source-class argument to every logp, entering and exiting call
     * below.
     */
    private static final String CLASS = ContentObjectFactory.class.getName();

    private static final Logger logger = Logger.getLogger(CLASS);

    /**
     * Per-content configuration read by createObject; a null from one of the name getters switches
     * off the creation path that needs that name, for example a null remote name selects local
     * creation.
     */
    public static interface ObjectDefinition
    {
        public String getLocalName(ContentRead contentRead);

        public String getRemoteName(ContentRead contentRead);

        public String getFactoryName(ContentRead contentRead);

        public String getFactoryMethod(ContentRead contentRead);

        /**
         * Used as the JNDI environment in createRemoteObject and as the JMX connector environment
         * in createMBeanProxyObject.
         */
        public Properties getNamingProperties(ContentRead contentRead);

        /**
         * Supplies the arguments for the reflective constructor call in createLocalObject and
         * receives this factory and the class being built; the arguments' runtime classes, not any
         * declared types, decide which constructor is picked.
         */
        public Object[] getConstructorArgs(ContentObjectFactory factory,
                Class implClass, ContentRead contentRead);

        public ObjectName getMBeanName(ContentRead contentRead);

        public String getJmxServiceUrl(ContentRead contentRead);

        /**
         * Read only on the remote path without a factory name; true replaces the plain JNDI lookup
         * with a reconnecting proxy wrapped in a module container.
         */
        public boolean useReconnectingProxy(ContentRead contentRead);
    }

    protected final ObjectDefinition definition;

    /**
     * Cache from content id to created object, kept in insertion order and wrapped for
     * synchronized access; createObject adds or overwrites entries and this class never removes
     * any.
     */
    protected final Map contentIdMap;

    /**
     * Module containers gathered from created objects: those supplied by local instances that
     * provide one, and the containers built around reconnecting remote proxies.
     */
    protected final Set unmanagedContainers;

    /**
     * JMX connectors opened by createMBeanProxyObject, kept so that stop() can close them.
     */
    protected final List startedConnectors;

    public ContentObjectFactory(ObjectDefinition definition)
    {
        this.definition = definition;
        this.contentIdMap = Collections.synchronizedMap(new LinkedHashMap());
        this.unmanagedContainers = Collections.synchronizedSet(new HashSet());
        this.startedConnectors = Collections.synchronizedList(new ArrayList());
    }

    /**
     * Create an object for this ContentRead according to the configuration
     * returned by {@link ObjectDefinition}.
     */
    public Object createObject(ContentRead content) throws CreateException
    {
        // Delegates without forcing, so a cached object for the same content id is returned as is.
        return createObject(content, false);
    }

    public Object createObject(ContentRead content, boolean forceCreate)
            throws CreateException
    {
        logger.entering(CLASS, "createObject", new Object[] {
                content.getContentId(),
                forceCreate ? "force create" : "don't force create" });

        Object object = null;

        try {
            // When forceCreate is set, a cache hit is ignored and the new object overwrites the
            // old entry at the put below.
            object = contentIdMap.get(content.getContentId());

            // Dispatch example: remoteName "ejb/X" with a null factoryName goes to
            // createRemoteObject. With remoteName null, localName "a.B" and both jmxServiceUrl and
            // mbeanName set, the result is an MBean proxy. If only one of those two is set, the
            // call falls through to the local factory or constructor path.
            if (forceCreate || object == null) {
                String localName = definition.getLocalName(content);
                String remoteName = definition.getRemoteName(content);
                String factoryName = definition.getFactoryName(content);
                javax.management.ObjectName mbeanName = definition
                        .getMBeanName(content);
                String jmxServiceUrl = definition.getJmxServiceUrl(content);

                logger.logp(Level.FINEST, CLASS, "createObject",
                        "Creating object for " + content.getContentId());
                // A remote name takes precedence over every local option, so the JMX settings are
                // ignored whenever it is set.
                if (remoteName != null) {
                    if (factoryName == null) {
                        object = createRemoteObject(remoteName, localName,
                                content);
                    } else {
                        object = createByRemoteFactory(remoteName, localName,
                                factoryName, content);
                    }
                } else {
                    // Every remaining path needs a class name, so this is the one case with
                    // nothing to build.
                    if (localName == null) {
                        throw new CreateException("Can't create object "
                                + content.getContentId() + ", both localName"
                                + " and remoteName is null");
                    }

                    logger.logp(Level.FINEST, CLASS, "createObject",
                            " creating locally " + localName + " mbeanName="
                                    + mbeanName + ";jmxServiceUrl="
                                    + jmxServiceUrl);
                    if (jmxServiceUrl != null && mbeanName != null) {
                        object = createMBeanProxyObject(jmxServiceUrl,
                                mbeanName, localName, content);
                    } else {
                        if (factoryName == null) {
                            object = createLocalObject(localName, content);
                        } else {
                            object = createByLocalFactory(localName,
                                    factoryName, content);
                        }
                    }
                }

                logger
                        .logp(Level.FINEST, CLASS, "createObject",
                                "Created object", new Object[] {
                                        content.getContentId(), object });

                // Reached only when creation succeeded, so a failed creation keeps the previous
                // entry; a null result is stored too but counts as a miss on the next call.
                contentIdMap.put(content.getContentId(), object);
            }

            return object;
        } finally {
            // Runs on both return and exception; when creation threw, it logs the value read from
            // the cache, or null.
            logger.exiting(CLASS, "createObject", object);
        }
    }

    /**
     * Returns the live synchronized map, not a copy, so changes made by callers alter what
     * createObject finds.
     */
    public Map getContentIdMap()
    {
        return contentIdMap;
    }

    /**
     * Picks a public constructor whose parameter count equals argTypes.length and whose parameter
     * types each accept the matching argument class; returns null if none fits. With several
     * matches, the candidates are sorted so that the more specific type comes first at the first
     * position where they differ in related types, and the head is returned. Example: a String
     * argument matches both (Object) and (String); comparing Object with String returns 1, so
     * (String) sorts first.
     */
    protected Constructor findConstructor(Class implClass, Class[] argTypes)
    {
        // Only public constructors declared by implClass itself are considered.
        Constructor constructors[] = implClass.getConstructors();

        ArrayList candidates = new ArrayList();

        for (int i = 0; i < constructors.length; i++) {
            Class prospectTypes[] = constructors[i].getParameterTypes();

            if (prospectTypes.length == argTypes.length) {
                int j;

                // j reaches the length only if no parameter rejected its argument; a call with no
                // arguments matches a zero-parameter constructor this way.
                for (j = 0; j < prospectTypes.length; j++) {
                    if (!prospectTypes[j].isAssignableFrom(argTypes[j])) {
                        break;
                    }
                }

                if (j == prospectTypes.length) {
                    candidates.add(constructors[i]);
                }
            }
        }

        int numberOfCandidates = candidates.size();

        if (numberOfCandidates == 0) {
            return null;
        } else if (numberOfCandidates == 1) {
            return (Constructor) candidates.get(0);
        } else {
            logger.logp(Level.FINE, CLASS, "findConstructor",
                    "Class " + implClass.getName()
                            + " has more than one matching constructor, "
                            + "must guess " + "which one to use", candidates
                            .toArray());

            Collections.sort(candidates, new Comparator()
            {
                public int compare(Object o1, Object o2)
                {
                    Constructor c1 = (Constructor) o1;

                    Class parameterTypes1[] = c1.getParameterTypes();

                    Constructor c2 = (Constructor) o2;

                    Class parameterTypes2[] = c2.getParameterTypes();

                    if (parameterTypes1.length != parameterTypes2.length) {
                        /*
                         * This cannot happen since the candidates were
                         * filtered by parameter count before sorting.
                         */
                        throw new IllegalStateException(
                                "This can not happen");
                    } else {
                        for (int i = 0; i < parameterTypes1.length; i++) {
                            Class class1 = parameterTypes1[i];

                            Class class2 = parameterTypes2[i];

                            // If the differing types are unrelated, this position stays undecided
                            // and the next one is tried. If no position decides, the pair counts
                            // as equal and keeps its original order, since Collections.sort is
                            // stable.
                            if (!class1.equals(class2)) {
                                if (class1.isAssignableFrom(class2)) {
                                    return 1;
                                } else if (class2.isAssignableFrom(class1)) {
                                    return -1;
                                }
                            }
                        }

                        return 0;
                    }
                }

            });

            return (Constructor) candidates.get(0);
        }
    }

    /**
     * Loads localName with Class.forName, asks the definition for constructor arguments, picks a
     * constructor from their runtime classes and invokes it. A CreateException from the
     * constructor lookup passes through unchanged. Any other throwable, including one thrown by
     * the constructor itself, is wrapped with localName in the message.
     */
    protected Object createLocalObject(String localName, ContentRead content)
            throws CreateException
    {
        try {
            Class implClass = Class.forName(localName);

            Object[] constructorArgs = definition.getConstructorArgs(this,
                    implClass, content);

            // argTypes mirrors constructorArgs position by position; a null argument throws here
            // and ends as a wrapped CreateException.
            Class argTypes[] = new Class[constructorArgs.length];

            for (int i = 0; i < constructorArgs.length; i++) {
                argTypes[i] = constructorArgs[i].getClass();
            }

            Constructor constructor = findConstructor(implClass, argTypes);

            if (constructor == null) {
                // The message lists the argument classes and every public constructor, e.g. "Can't
                // find constructor in 'a.B' with arguments: (java.lang.String), candidates: public
                // a.B(int)".
                StringBuffer msg = new StringBuffer();

                msg.append("Can't find constructor in '");

                msg.append(localName);

                msg.append("' with arguments: (");

                for (int i = 0; i < argTypes.length; i++) {
                    if (i > 0) {
                        msg.append(", ");
                    }

                    msg.append(argTypes[i].getName());
                }

                msg.append("), candidates: ");

                Constructor[] constructors = implClass.getConstructors();

                for (int i = 0; i < constructors.length; i++) {
                    if (i > 0) {
                        msg.append(", ");
                    }

                    msg.append(constructors[i].toString());
                }

                throw new CreateException(msg.toString());
            }

            Object instance = constructor.newInstance(constructorArgs);

            // Instances that provide an unmanaged module container have that container recorded,
            // so getUnmanagedContainers returns it.
            if (instance instanceof UnmanagedModuleContainerProvider) {
                UnmanagedModuleContainerProvider pearCmClient = (UnmanagedModuleContainerProvider) instance;

                this.unmanagedContainers.add(pearCmClient.getModuleContainer());

                logger
                        .config("PEARCmClient is wrapped with a PEARModuleContainer");
            }

            return instance;
        } catch (CreateException e) {
            throw e;
        } catch (Throwable t) {
            t.printStackTrace();

            throw new CreateException("Error creating object: " + localName, t);
        }
    }

    /**
     * Builds the factory as a local object, with its constructor arguments again taken from the
     * definition. It then calls the named public no-argument method on the factory's runtime class
     * and returns the result. Every failure, including the missing factoryMethod check, is caught
     * below and wrapped once more, so that message appears inside the outer one.
     */
    protected Object createByLocalFactory(String localName, String factoryName,
            ContentRead content) throws CreateException
    {
        try {
            String factoryMethod = definition.getFactoryMethod(content);

            if (factoryMethod == null) {
                throw new CreateException("No factoryMethod specified for "
                        + factoryName);
            }

            Object factory = createLocalObject(factoryName, content);

            Method factoryMethodImpl = factory.getClass().getMethod(
                    factoryMethod);

            Object localObj = factoryMethodImpl.invoke(factory);

            return localObj;
        } catch (Throwable e) {
            Throwable t = e;

            // Reflection wraps exceptions thrown by the factory method; unwrapping puts the
            // method's own message into the CreateException.
            if (t instanceof InvocationTargetException) {
                Throwable cause = t.getCause();

                if (cause != null) {
                    t = cause;
                }
            }

            throw new CreateException("Error creating '" + localName
                    + "' with factory=" + factoryName + ": " + t.getMessage(), t);
        }
        
    }

    /**
     * Looks remoteName up in a JNDI context built from the definition's naming properties and
     * narrows the result to the class named by localName. When a reconnecting proxy is configured,
     * the lookup is left to ReconnectingRMIProxyFactory and the proxy is placed in a module
     * container tracked in unmanagedContainers. NamingException and any other throwable both
     * become a CreateException that includes the naming properties in its message.
     */
    protected Object createRemoteObject(String remoteName, String localName,
            ContentRead content) throws CreateException
    {
        if (logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, CLASS, "createRemoteObject",
                    "creating remote object '" + remoteName + "'");
        }

        Object remoteObj = null;
        Properties properties = null;

        try {
            properties = definition.getNamingProperties(content);

            Context remoteCtx = new InitialContext(properties);

            // localName here names the expected remote type, used as the narrowing target or as
            // the proxy type.
            Class implClass = Class.forName(localName);

            if (definition.useReconnectingProxy(content)) {
                remoteObj = ReconnectingRMIProxyFactory.createProxy(null,
                        remoteCtx, content.getName(), remoteName, implClass);

                // The proxy must implement ContainedModule; otherwise the cast throws and is
                // reported as a creation error through the Throwable catch.
                PEARModuleContainer mc = new PEARModuleContainer(
                        new ConfigReadImpl(content, "config"),
                        (ContainedModule) remoteObj);

                mc.realizeStatus();

                this.unmanagedContainers.add(mc);
            } else {
                remoteObj = remoteCtx.lookup(remoteName);

                // narrow ensures the looked-up stub can be cast to implClass, as RMI-IIOP
                // requires, and throws ClassCastException if it cannot.
                remoteObj = PortableRemoteObject.narrow(remoteObj,
                        implClass);
            }

            return remoteObj;
        } catch (NamingException e) {
            throw new CreateException("Lookup of '" + remoteName
                    + "' failed, context=" + properties, e);
        } catch (Throwable t) {
            throw new CreateException("Error creating '" + remoteName
                    + "' with context=" + properties + ": " + t.getMessage(),
                    t);
        }
    }

    /**
     * Looks up the factory remotely, typed by factoryName, then invokes the named no-argument
     * method declared on the factoryName class and narrows its result to the localName class.
     * Failures of the lookup step propagate as createRemoteObject's own CreateException; later
     * steps are wrapped with the factory and method names.
     */
    protected Object createByRemoteFactory(String remoteName, String localName,
            String factoryName, ContentRead content) throws CreateException
    {
        String factoryMethod = definition.getFactoryMethod(content);

        if (factoryMethod == null) {
            throw new CreateException("No factoryMethod specified for "
                    + factoryName);
        }

        // factoryName is the type the looked-up factory is narrowed to; with useReconnectingProxy
        // set, the factory is itself a reconnecting proxy.
        Object factory = createRemoteObject(remoteName, factoryName, content);

        try {
            // The factory method is always called with no arguments, so the loop leaves argTypes
            // empty and getMethod looks for a parameterless method.
            Object[] factoryArgs = new Object[0];

            Class[] argTypes = new Class[factoryArgs.length];

            for (int i = 0; i < factoryArgs.length; i++) {
                argTypes[i] = factoryArgs[i].getClass();
            }

            Class factoryClass = Class.forName(factoryName);

            // The method is resolved on the loaded factoryName class rather than on the stub's
            // runtime class, so it must be a public method of that type.
            Method factoryMethodImpl = factoryClass.getMethod(factoryMethod,
                    argTypes);

            Object remoteObj = factoryMethodImpl.invoke(factory, factoryArgs);

            Class implClass = Class.forName(localName);

            remoteObj = PortableRemoteObject.narrow(remoteObj, implClass);

            return remoteObj;
        } catch (Throwable e) {
            Throwable t = e;

            if (t instanceof InvocationTargetException) {
                Throwable cause = t.getCause();

                if (cause != null) {
                    t = cause;
                }
            }

            throw new CreateException("Error creating remote object '"
                    + localName + "' using factory '" + factoryName + "."
                    + factoryMethod + "'", t);
        }
    }

    /**
     * Connects to the given JMX service URL and creates a proxy for the
     * MBean, implementing the interface named by localName.
     */
    protected Object createMBeanProxyObject(final String jmxServiceUrl,
            final javax.management.ObjectName mbeanName, String localName,
            ContentRead content) throws CreateException
    {
        // Declared outside the try so that the error message can include the environment that was
        // used.
        Map environment = null;

        try {
            // Unlike the other paths, this one loads the interface through the thread's context
            // class loader.
            Class interfaceClass = Thread
                    .currentThread()
                    .getContextClassLoader()
                    .loadClass(localName);

            environment = definition.getNamingProperties(content);

            JMXConnector serverConnector = JMXConnectorFactory
                    .newJMXConnector(new JMXServiceURL(jmxServiceUrl),
                            environment);

            // The environment is passed both when the connector is built and when it connects.
            serverConnector.connect(environment);

            // Recorded before the connection is checked, so stop() closes the connector even when
            // this call goes on to fail.
            startedConnectors.add(serverConnector);

            MBeanServerConnection connection = serverConnector
                    .getMBeanServerConnection();

            if (connection == null) {
                throw new CreateException(
                        "Error creating mbean proxy, no mbean server available for '"
                                + mbeanName + "' using jmxServiceUrl '"
                                + jmxServiceUrl + " and localName" + localName);
            }

            // The proxy forwards each interface call to the MBean over the connection; false means
            // it does not implement NotificationEmitter.
            Object proxy = MBeanServerInvocationHandler.newProxyInstance(
                    connection, mbeanName, interfaceClass, false);

            logger.logp(Level.FINEST, CLASS, "createMBeanProxy",
                    "created proxy");

            return proxy;
        } catch (Throwable e) {
            String m = "Error when creating mbean proxy for '" + mbeanName
                    + "' using jmxServiceUrl '" + jmxServiceUrl
                    + "' and localName '" + localName + "' and context "
                    + environment;
            logger.logp(Level.SEVERE, CLASS, "createMBeanProxy", m, e);

            // This catch also receives the CreateException thrown above, so that message ends up
            // nested inside this one.
            throw new CreateException(m + ": " + e);
        }
    }

    /**
     * Closes each recorded connector, logging and skipping any that fail to close, then empties
     * both tracking collections. contentIdMap is left untouched, so cached objects stay in it.
     */
    public void stop()
    {
        Iterator connectors = startedConnectors.iterator();

        while (connectors.hasNext()) {
            JMXConnector serverConnector = (JMXConnector) connectors.next();

            try {
                serverConnector.close();
            } catch (IOException e) {
                logger
                        .logp(Level.WARNING, CLASS, "stop",
                                "Could not close jmx connector during stop "
                                        + e);
            }
        }

        this.startedConnectors.clear();

        this.unmanagedContainers.clear();
    }

    public Set getUnmanagedContainers()
    {
        // Returns the live synchronized set, not a copy.
        return unmanagedContainers;
    }
}
