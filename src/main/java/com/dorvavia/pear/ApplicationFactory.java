package com.dorvavia.pear;

import com.dorvavia.application.StandardApplication;
import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentProvider;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.impl.FilesContentId;
import com.dorvavia.cm.client.impl.FilesContentProvider;
import com.dorvavia.cm.client.impl.FilesContentRead;
import com.dorvavia.common.lang.DorvaviaThread;
import com.dorvavia.common.lang.PropertyUtil;
import com.dorvavia.management.ManagedBeanRegistry;
import com.dorvavia.management.NullManagedBeanRegistry;
import com.dorvavia.management.jmx.JMXManagedBeanRegistry;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.pear.config.ConfigReadException;
import com.dorvavia.pear.config.impl.ConfigReadImpl;
import com.dorvavia.pear.config.impl.ConfigReadMap;
import com.dorvavia.pear.impl.ApplicationClientDescriptor;
import com.dorvavia.pear.impl.ContentObjectFactory;
import com.dorvavia.pear.impl.ControlDiscardingManagedBeanRegistry;
import com.dorvavia.pear.impl.DorvaviaMBeanServerPlain;
import com.dorvavia.pear.management.impl.ObjectNameHelper;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.InputStreamPipe;
import com.dorvavia.util.OutputStreamPipe;
import com.dorvavia.util.impl.XMLDOMUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.rmi.RMISecurityManager;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.ObjectName;

/**
 * Creates applications from the defined parameters in the <code>context</code> parameter. The following
	 * list explains what each type is used for.
	 *
 * <ul>
 * <li><code>String[]</code> - the first string is interpreted as a
 *     <code>java.net.URL</code> specifying the configRoot root directory. If so, <code>createApplication()</code> can
 *     invoke <code>createObject()</code> with no further arguments.
 * <li><code>Properties</code> - and <code>InputStream</code> are used to read the configuration properties
 *     where as
 * <li><code>File</code> is used to specify the configuration root directory.
 * </ul>
 *
 * The creator of the application can change the behaviour of this class by setting the provider!
 */
@PublicApi
public class ApplicationFactory
{
    private static final String CLASS = ApplicationFactory.class.getName();

    private static final Logger logger = Logger.getLogger(CLASS);

    public static final String CONFIG_HOST = "configHost";

    public static final String SYSTEM_CONFIG_HOST = "com.dorvavia.configHost";

    public static final String MBEAN_HOST = "mbeanHost";

    public static final String MBEAN_APPLICATION = "mbeanApplication";

    // Maps Class to ApplicationFactory
    protected static final Map theFactories =
        Collections.synchronizedMap(new HashMap());

    protected static final String RESOURCE_NAME =
        "com.dorvavia.pear.appfactories";

    protected static final String CLIENT_DESCRIPTOR_NAME=
        "application-client.xml";

    protected static final String CLIENT_DESCRIPTOR_PATH="META-INF/"+CLIENT_DESCRIPTOR_NAME;

    /**
     * Serves as the system property and env-entry name for the boot config, and as the config
     * group holding appId, isContentProvider and onDemand.
     */
    public static final String BOOT_NAME = "dorvavia.config";

    public static final String MAIN_CONFIG_GROUP = "config";

    public static final String FIXED_RMI_PORT_COMPONENT = "fixedRMIServerPort";

    /**
     * Factory handling the built-in context types.
     */
    protected static ApplicationFactory theMainFactory =
        new ApplicationFactory();

    private static ApplicationFactory theApplicationFactory;
    private static Application theApplication;
    private static ContentProvider theProvider;
    private static ContentObjectFactory theObjectFactory;
    private static File theInstallRoot;
    private static File theConfigRoot;
    private static boolean initialized;
    private static boolean stopping;
    private static String currApplicationName;

    /**
     * Shutdown hook used to ensure the application is stoped under normal circumstances.
     * If the application is already stoped at the time of invocation this hook simply refrains
     * from doing anything.
     */
    private static Thread shutdownHook;

    /**
     * Zero until createApplicationInternal finds a non-empty fixedRMIServerPort in the "config"
     * group.
     */
    private static int defaultRMIPort=0;

    private static String defaultConfigHost=null;

    /**
     * The PAF application created in {@link #createApplicationInternal()}
     * and initialized in {@link #start()}.
     */
    private static StandardApplication staticPafApplication;

    /**
     * The context used to create the application
     */
    protected static Object theContext;

    /**
     * True if the application has been started.
     */
    protected static boolean applicationStarted = false;

    private ApplicationFactory()
    {
    }

    /**
     * Gets the hostname of this virtual machine. Uses
     * <code>java.net.InetAddress.getLocalHost()</code> and uses the host name
     * up to the fist dot (".").
     *
     * @return <code>String</code> representing the virtual machine hostname.
     */
    public static String getDefaultConfigHost()
    {
        logger.entering(CLASS, "getDefaultConfigHost", defaultConfigHost);

        try
        {
            // Only the first call does the lookup. The system property takes precedence over the
            // local host name.
            if (defaultConfigHost==null) {
                defaultConfigHost = PropertyUtil.getSystemProperty(SYSTEM_CONFIG_HOST, null);

                if (logger.isLoggable(Level.FINE)) {
                	logger.fine(SYSTEM_CONFIG_HOST + "=" +defaultConfigHost);
                }

                if (defaultConfigHost==null) {
                    try
                    {
                        // A canonical name such as "node1.site.lan" becomes "node1". A name
                        // without a dot is used whole.
                        String host = InetAddress.getLocalHost().getCanonicalHostName();
                        if (logger.isLoggable(Level.FINE)) {
                        	logger.fine("InetAddress=" +host);
                        }

                        if (host!=null)
                        {
                            int dot = host.indexOf(".");

                            // Uses the host name up to the fist dot (".").

                            if (dot!=-1) {
                                defaultConfigHost = host.substring(0,dot);
                            }
                            else {
                                defaultConfigHost = host;
                            }
                        }
                    }
                    catch (IOException e)
                    {
                        // A failed lookup is logged and left null, so the fallback below applies.
                        logger.logp(Level.SEVERE, CLASS,
                        		"getDefaultConfigHost",
                                      "Failed to get localhost name; ignoring",e);
                    }
                }

                // Guarantees the method never returns null.
                defaultConfigHost = (defaultConfigHost==null) ? "localhost" : defaultConfigHost;
            }

            return defaultConfigHost;
        }
        finally
        {
            logger.exiting(CLASS, "getDefaultConfigHost", defaultConfigHost);
        }
    }

    /**
     * Destroys this factory and registered factories. It is safe
     * to call this method multiple times but not after
     * any factory method has been called.
     */
    protected void destroy()
    {
    }

    /**
     * Registers this factory. The registered factories are tried in
     * the order they were registered and the first factory supporting
     * a class will be used to instantiate the application.
     *
     * @param contextClass the context for this factory
     */
    protected ApplicationFactory(Class contextClass)
    {
        // Each context class may be registered once. A second factory for the same class throws
        // and leaves the first one in place.
        if (theFactories.keySet().contains(contextClass)) {
            throw new IllegalArgumentException("trying to reregister factory for '"+contextClass+"'");
        }

        // Registration is a side effect of construction, which is how initializeFactories
        // activates the classes it names.
        theFactories.put(contextClass,this);
    }

    /**
     * Initializes ApplicationFactories from resources named
     * <code>com.dorvavia.pear.appfactories</code>.
     */
    protected static void initializeFactories()
    {
        // Runs once until stop() clears the factories and resets the flag.
        if (!initialized)
        {
            String systemProp = PropertyUtil.getSystemProperty(
                RESOURCE_NAME, null);
            InputStream file=null;
            if (systemProp != null)
            {
                // If there is a system property, only use it
                File f = new File(systemProp);
                // A property naming a missing path or a directory leaves the stream null. No extra
                // factories are then loaded, and only the built-in types get registered.
                if (f.isFile())
                {
                    try
                    {
                        file = new FileInputStream(f);
                    }
                    catch (Exception e)
                    {
                        throw new ConfigReadException("Couldn't initialize factories",
                                                      e);
                    }
                }
            }
            else
            {
                file = ApplicationFactory.class.getClassLoader().
                        getResourceAsStream(RESOURCE_NAME);

                //for some reason on some systems "/META-INF/" is the
                //correct path here ?!?!
                if (file == null)
                {
                    // A second lookup under META-INF when the bare resource name is not found.
                    file = ApplicationFactory.class.getClassLoader().
                            getResourceAsStream("META-INF/"+RESOURCE_NAME);
                }
            }

            if (file != null)
            {
                // Instantiate the factories.
                BufferedReader rd =
                    new BufferedReader(new InputStreamReader(file));
                try
                {
                    // Each line names a factory class; creating it with its no-argument
                    // constructor registers it through the protected constructor. Any failure
                    // aborts with ConfigReadException, including a blank line or a second factory
                    // for the same class.
                    while (rd.ready())
                    {
                        String name = rd.readLine().trim();
                        Class.forName(name).newInstance();
                    }
                }
                catch (Exception e)
                {
                    throw new ConfigReadException(
                        "Error initializing factories", e);
                }
            }

            // Now register additional information
            theFactories.put(String[].class,theMainFactory);
            // The built-in types are mapped after the listed factories and replace any listed
            // entry for the same class.
            theFactories.put(InputStream.class,theMainFactory);
            theFactories.put(Properties.class,theMainFactory);
            theFactories.put(File.class,theMainFactory);

            initialized = true;
        }
    }

    /**
     * Creates the application using the specified context object. This method is thread safe
     * but can't be called for different context objects.
     *
     * @exception IllegalStateException if called more than once an a new
     * context is specified.
     */
    public static synchronized Application createApplication(Object context)
        throws ConfigReadException
    {
        logger.entering(CLASS, "createApplication", context);

        try
        {
            // Start with initializing the factories.
            initializeFactories();

            if (context == null) {
                throw new IllegalArgumentException("NULL is not a valid application context");
            }

            // The lookup matches by assignability, so subclasses and proxies of a registered type
            // are accepted.
            theApplicationFactory = getApplicationFactory(context);

            if (theApplicationFactory == null) {
                throw new IllegalArgumentException("Unknown context type: "+context.getClass());
            }

            // A later call must pass a context equal to the first one, as judged by the factory
            // matching the new context. stop() clears theContext and allows a different one.
            if (theContext != null && !theApplicationFactory.equals(theContext, context)) {
                throw new IllegalStateException("The application context can't be changed");
            }

            // Once an application exists, the call returns it without creating or starting it
            // again.
            if (theApplication == null)
            {
                // Clear cached attributes.
                theInstallRoot = null;

                // Must be set before createApplicationInternal, which reads the context through
                // getAppConfig.
                theContext = context;

                theApplication = theApplicationFactory.createApplicationInternal();

                // Objects created while building the application are handed to it before start()
                // runs them.
                if (theObjectFactory != null) {
                    theApplication.processObjects(theObjectFactory.getContentIdMap());
                }

                logger.logp(Level.FINE, CLASS, "createApplication", "Objects processed");

                // A component failing in start() throws out of here and triggers the cleanup
                // below.
                start();
            }

            return theApplication;
        }
        catch (Throwable t)
        {
            // Ensures that any already started application is immediately stoped.
            // This ensures that an application that fails to start does not block the
            // configRoot root directory from being used in another application instance.
            logger.logp(Level.SEVERE, CLASS, "createApplication", "Could not create application, " +
                    "stopping it again", t);
            // Marked as started so that stop() stops every component created so far and clears
            // theApplication and theContext, also when start() failed before any component
            // started; a retry then creates the application again. Should theApplication still be
            // set, its own stop method is invoked reflectively, and its failures are only logged
            // at FINE.
            applicationStarted = true;
            stop();
            if (theApplication != null) {
                try {
                    stop(theApplication);
                } catch (Exception e) {
                    logger.logp(Level.FINE, CLASS, "createApplication", "Could not stop non startable " +
                            "application", e);
                }
            }
            // Every failure, Errors included, leaves as ConfigReadException with the original as
            // cause.
            throw new ConfigReadException("Could not create application: " + t, t);
        }
        finally
        {
            logger.exiting(CLASS, "createApplication");
        }
    }

    /**
     * Starts the contents of the current application. Initializes the PAF
     * application with a managed bean registry and starts the created
     * components.
     */
    static synchronized void start() throws Exception
    {
        // Later calls do nothing until stop() clears the flag.
        if (!applicationStarted)
        {
            // getApplication() throws IllegalStateException when no application exists, so this
            // must follow createApplicationInternal.
            DorvaviaMBeanServerPlain mbeanServer = getApplication().lookupMBeanServer();

            ManagedBeanRegistry beanReg;

            if(mbeanServer != null)
            {
                beanReg = new JMXManagedBeanRegistry(
                        mbeanServer.getMBeanServer());
            }
            else
            {
                // Without an MBean server, registrations go to a registry that only logs at FINE.
                beanReg = new NullManagedBeanRegistry(Level.FINE);
            }

            // The wrapper is applied whether or not the registry is JMX backed.
            beanReg = new ControlDiscardingManagedBeanRegistry(beanReg);

            // The registry has to be set before init(). staticPafApplication is created in
            // createApplicationInternal, so start() cannot run before that.
            staticPafApplication.setManagedBeanRegistry(beanReg);

            // Initialize the new style application.
            staticPafApplication.init();

            logger.logp(Level.INFO, CLASS, "start", "Starting modules");

            if (theObjectFactory != null)
            {
                // To make sure we don't run into a ConcurrentModificationException.
                Iterator componentKeys = new LinkedHashSet(theObjectFactory.getContentIdMap().
                                                           keySet()).iterator();
                // Components start in the copied key order. Each value is fetched from the live
                // map at its turn.
                while (componentKeys.hasNext())
                {
                    ContentId key = (ContentId) componentKeys.next();
                    Object component = theObjectFactory.getContentIdMap().get(key);
                    try
                    {
                        start(key, component);
                    }
                    catch (Throwable t)
                    {
                        // The first failure ends the loop. Components already started keep running
                        // until the caller's cleanup calls stop(), which the flag lets through.
                        applicationStarted = true;
                        throw new ConfigReadException("Could not start object " +
                                                      component + ": " + t, t);
                    }
                }

                /**
                 * Create a shutdown hook to ensure that the application is stopped
                 * and that resources are freed. The shutdown hook can be removed
                 * by calling {@link #removeShutdownHook()}.
                 */
                shutdownHook = new DorvaviaThread(new Runnable() {
                    public void run() {
                        ApplicationFactory.stop();
                    }
                }, "ApplicationFactory shutdownhook");

                // The hook is installed only when an object factory exists, which is also the only
                // case in which components were started.
                Runtime.getRuntime().addShutdownHook(shutdownHook);
            }

            applicationStarted = true;
        }
    }

    static private void start(ContentId key, Object component)
        throws Exception
    {
        if (component == null) {
            return;
        }

        try
        {
            // Only Startable or Application instances are started; other components are created
            // but never started. The start method is found by reflection, so it must be public and
            // take no arguments, and nothing happens when it is missing.
            if(component instanceof Startable
               || component instanceof Application)
            {
                logger.logp(Level.INFO, CLASS, "start",
                              "Starting component " + key);
                Method start = component.getClass().getMethod("start");
                start.invoke(component);
            }
        }
        catch(InvocationTargetException e)
        {
            Throwable cause = e.getCause();
            // An Exception thrown by the component is rethrown unwrapped. An Error cause stays
            // wrapped in the InvocationTargetException.
            throw ((cause instanceof Exception) ? (Exception)cause : e);
        }
        catch(NoSuchMethodException ignore)
        {

        }
    }


    /**
     * Stops the application that was last created using createApplication().
     */
    public static void stop()
    {
        List orderedComponents;

        synchronized (ApplicationFactory.class)
        {
            // Returns quietly when nothing was started, so the shutdown hook and an explicit call
            // can both run.
            if (!applicationStarted) {
                return;
            }

            // A second concurrent caller fails at once instead of waiting.
            if (stopping) {
                throw new IllegalStateException("Application stop already in progress");
            }

            // The entries are copied under the lock because the first pass runs outside it.
            orderedComponents =
                theObjectFactory != null ? new ArrayList(theObjectFactory.getContentIdMap().
                                                         entrySet()) : Collections.EMPTY_LIST;

            String appName = theApplication != null ? theApplication.getName() : null;

            logger.info("Stopping application " + appName);

            stopping = true;
        }

        logger.entering(CLASS, "stop");

        try
        {
            // Prepare to stop in reverse order, then stop in the same order.

            Collections.reverse(orderedComponents);

            // After the reverse, both passes walk the components in the opposite of the map's
            // iteration order.
            Iterator components = orderedComponents.iterator();

            while (components.hasNext())
            {
                Map.Entry entry = (Map.Entry) components.next();

                Object component = entry.getValue();

                // prepareToStop runs without the class lock, so components calling back into this
                // class do not block. A failure is logged and the next component is still
                // prepared.
                try
                {
                    logger.fine("Preparing to stop component " + entry.getKey());
                    prepareToStop(component);
                }
                catch (Throwable t) {
                    logger.logp(Level.WARNING, CLASS, "stop", "prepareToStop failed for "+
                            component+": "+t, t);
                }
            }

            // The stop pass and the reset of all static state run under the lock.
            synchronized (ApplicationFactory.class)
            {
                try
                {
                    components = orderedComponents.iterator();

                    while (components.hasNext())
                    {
                        Map.Entry entry = (Map.Entry) components.next();

                        Object component = entry.getValue();

                        try
                        {
                            logger.info("Stopping component " + entry.getKey());
                            // Failures are logged per component, so one failing stop never skips
                            // the rest.
                            stop(component);
                        }
                        catch (Throwable t) {
                            logger.logp(Level.WARNING, CLASS, "stop","Could not stop object " + component +
                                  ": " + t, t);
                        }
                    }

                    // Undo content provider and content id factory.
                    if (theObjectFactory != null) {
                        theObjectFactory.stop();
                    }

                    applicationStarted = false;
                }
                finally
                {
                    // This runs even if stopping the object factory throws, so factories are
                    // always destroyed and the static state cleared.
                    Iterator factories = theFactories.values().iterator();

                    while (factories.hasNext()) {
                        ( (ApplicationFactory) factories.next()).destroy();
                    }

                    if (shutdownHook != null)
                    {
                        try
                        {
                            // Removing a hook while the JVM is already shutting down throws
                            // IllegalStateException. That is the case when this runs from the hook
                            // itself.
                            Runtime.getRuntime().removeShutdownHook(shutdownHook);
                            // Drops the class loader reference held by the hook thread.
                            shutdownHook.setContextClassLoader(null);
                        }
                        catch (IllegalStateException e) {
                            // Virtual machine is shutting down, do nothing.
                        }

                        shutdownHook = null;
                    }

                    theApplicationFactory = null;
                    theContext = null;
                    theApplication = null;
                    theProvider = null;
                    theObjectFactory = null;
                    theInstallRoot = null;
                    theMainFactory = new ApplicationFactory();

                    theFactories.clear();
                    initialized = false;
                }

                // The PAF application is destroyed last, after every component has stopped.
                if(staticPafApplication != null)
                {
                    staticPafApplication.destroy();
                    staticPafApplication = null;
                }
            }
        }
        finally
        {
            synchronized (ApplicationFactory.class)
            {
                // Cleared in every outcome, so a later stop() is not refused.
                stopping = false;
            }

            logger.exiting(CLASS, "stop");
        }
    }

    /**
     * Calls the stop method on a component.
     */
    static private void stop(Object component)
        throws Exception
    {
        invokeArgumentlessMethod(component, "stop");
    }

    /**
     * Calls the prepare to stop method on a component.
     */
    static private void prepareToStop(Object component)
        throws Exception
    {
        invokeArgumentlessMethod(component, "prepareToStop");
    }

    /**
     * Invokes a method than accepts no arguments. Any
     * exceptions thrown by the method are passed to the caller. If the method
     * does not exist, the method fails in silence.
     *
     * @param component object to invoke the method on
     * @param methodName name of the method to invoke
     */
    static private void invokeArgumentlessMethod(Object component, String methodName)
        throws Exception
    {
        // Null components are skipped. Only public methods are found, inherited ones included. A
        // missing method is ignored, and an Exception thrown by the method reaches the caller
        // unwrapped.
        if (component == null) {
            return;
        }

        try
        {
            Method method = component.getClass().getMethod(methodName);
            method.invoke(component);
        }
        catch(InvocationTargetException e)
        {
            Throwable cause = e.getCause();
            throw ((cause instanceof Exception) ? (Exception)cause : e);
        }
        catch(NoSuchMethodException ignore)
        {

        }
    }


    /**
     * Gets the context from the last createApplication() call.
     */
    public synchronized static Object getContext()
    {
        return theContext;
    }

    /**
     * Gets the application instance.
     *
     * @exception IllegalStateException if no application instance has been
     * created.
     */
    public synchronized static Application getApplication()
    {
        if (theApplication == null) {
            throw new IllegalStateException("No Application instance created yet");
        }

        return theApplication;
    }

    /**
     * Sets the provider to use. When createApplication is called
     * a specialized provider may be created depending on the
     * context.
     */
    public synchronized static void setProvider(
        ContentProvider provider)
    {
        theProvider = provider;
    }

    /**
     * Gets the content provider currently in use.
     */
    public synchronized static ContentProvider getProvider()
    {
        return theProvider;
    }

    /**
     * Creates an object from config. Throws an exception if the creation
     * fails. The config MUST contain a class name.
     *
     * @param objId the contentId for the configuration content
     *
     * @exception ConfigReadException on config error
     */
    public synchronized static Object createObjectFromRef(Object objId)
    {
        try
        {
            // Only ContentId references are accepted, and the provider must already be set.
            if (theProvider == null)
            {
                throw new ConfigReadException(
                    "Can't find config without a  content provider present");
            }

            if (!(objId instanceof ContentId))
            {
                throw new ConfigReadException(
                    "ApplicationFactory.createObject expected a "+
                    "ContentId but got: " + objId);
            }

            ContentRead content =
                theProvider.getContent((ContentId)objId);

            if (content == null)
            {
                throw new ConfigReadException(
                    "Can't find config for " + objId);
            }

            // Forces creation, unlike createObject(ContentRead).
            return createObject(content, true);
        }
        catch(CMException e)
        {
            throw new ConfigReadException("Exception when getting config for "+
                                          objId, e);
        }
    }

    /**
     * Creates an object from config. Throws an exception if the creation
     * fails. The config MUST contain a class name.
     *
     * @param config the configuration content
     *
     * @exception ConfigReadException on config error
     */
    public synchronized static Object createObject(ContentRead config)
    {
        return createObject(config, false);
    }

    /**
     * Hack to avoid having to have the ApplicationFactory know about
     * startup order in the beginning.
     */
    public synchronized static Object createObject(ContentRead config, boolean forceCreate)
    {
        logger.entering(CLASS, "createObject", config);

        try
        {
            // The object factory is created on first use and discarded by stop().
            if (theObjectFactory == null) {
                theObjectFactory = new ContentObjectFactory(new ConfigDefinition(BOOT_NAME));
            }

            return theObjectFactory.createObject(config, forceCreate);
        }
        finally
        {
            logger.exiting(CLASS, "createObject");
        }
    }

    /**
     * Creates an object from a config (devices) call.
     */
    public synchronized static Object createObject(String name)
    {
        return createObject(name, false);
    }

    /**
     * Creates an object from a config (devices) call.
     */
    public synchronized static Object createObject(String name, boolean forceCreate)
    {
        try
        {
            // The name is wrapped as a FilesContentId and resolved through the current provider.
            ContentId oId = new FilesContentId(name);
            return createObject(theProvider.getContent(oId), forceCreate);
        }
        catch(CMException e)
        {
            throw new ConfigReadException("Exception when getting config for "+
                                          name, e);
        }
    }

    public static void addObject(Object object, ContentRead config)
    {
    }

    /**
     * Returns the unmanaged containers of the object factory, or an empty
     * set if no object factory exists.
     *
     * @return a set of Container objects.
     */
    public synchronized static Set getUnmanagedContainers()
    {
        return theObjectFactory != null ? theObjectFactory.getUnmanagedContainers() :
            Collections.EMPTY_SET;
    }

    protected static ApplicationFactory getApplicationFactory(Object context)
    {
        Class contextClass = context.getClass();

        // Permitt super type matching to deal with proxies.
        ApplicationFactory factory = null;

        // The first key assignable from the context's class wins. When several keys match, the
        // map's iteration order decides which.
        Iterator factories = theFactories.keySet().iterator();

        while (factory == null && factories.hasNext()) {
            Class candidate =
                (Class)factories.next();

            if (candidate.isAssignableFrom(contextClass)) {
                factory =
                    (ApplicationFactory)theFactories.get(candidate);
            }
        }

        return factory;
    }

    /**
     * So as not to interfere with the default use of the theApplicationFactoryies
     * named registry.
     */
    protected static ApplicationFactory factoryByClass(Class contextClass)
    {
        // An exact match is tried first, then the class's directly declared interfaces, each
        // searched recursively depth first. Superclasses are not searched.
        ApplicationFactory factory =
                (ApplicationFactory)theFactories.get(contextClass);

        if(factory == null)
        {
            Class[] interfaces = contextClass.getInterfaces();

            for(int i=0; i < interfaces.length && factory == null; i++)
            {
                factory = factoryByClass(interfaces[i]);
            }
        }

        return factory;
    }

    public File defaultInstallRoot()
    {
        return new File(".");
    }

    public synchronized static File getInstallRoot()
    {
        // Cached until createApplication or stop clears it. getAppConfig sets it first when the
        // config has an installRoot component.
        if (theInstallRoot == null)
        {
            if (theApplicationFactory != null) {
                theInstallRoot = theApplicationFactory.defaultInstallRoot();
            }
            else {
                theInstallRoot = new File(".");
            }
        }

        return theInstallRoot;
    }

    File defaultConfigRoot()
    {
        // Three levels above the install root; an install root of "." gives "./../../../config".
        String configRelativePath = ".." +
            File.separator + ".." + File.separator + ".." +
            File.separator + "config";

        return new File(getInstallRoot(), configRelativePath);
    }

    synchronized static File getConfigRoot()
    {
        // Computed on the first call and then kept.
        if (theConfigRoot == null)
        {
            if(theApplicationFactory != null)
            {
                theConfigRoot = theApplicationFactory.defaultConfigRoot();
            }
            else
            {
                // This should never occur, since this method is only called
                // after the application has started.
                theConfigRoot = new File(".");
                logger.log(Level.SEVERE,
                              "No ApplicationFactory instance has been created!");
            }
        }

        return theConfigRoot;
    }

    /**
     * This is primarily for apps to know if they are being run by the real application main.
     * If this returns true, it can be assumed that the application is already started/created.
     */
    public static boolean applicationHasName(String name) {
        // The name comes from the config's "name" component read in getAppConfig, and is null
        // until then.
        if (currApplicationName == null)
        {
            return false;
        }

        return currApplicationName.equals(name);
    }


    /**
     * Gets the name of the current application.
     */
    public static String getApplicationName() {
        return currApplicationName;
    }

    /**
     * Gets the new style Application that is created when calling
     * <code>createApplication</code>, or null if none exists.
     */
    public static com.dorvavia.application.Application
    getNewStyleApplication()
    {
        return staticPafApplication;
    }

    /**
     * Gets the RMI port to use if none is explicitly given.
     */
    public static int getDefaultRMIPort() {
        logger.entering(CLASS, "getDefaultRMIPort");
        try {
            return defaultRMIPort;
        }
        finally {
            logger.exiting(CLASS, "getDefaultRMIPort",
                              new Integer(defaultRMIPort));
        }
    }

    /**
     * Creates the application from the application config.
     */
    protected Application createApplicationInternal()
        throws ConfigReadException
    {
        logger.entering(CLASS, "createApplicationInternal");

        try
        {
            // Also sets the provider, the application name and the install root as side effects,
            // all of which are needed below.
            ContentRead appConfig = getAppConfig(theContext);

            logger.info("Creating Application " +
                               appConfig.getContentId().getContentIdString());

            // Set default RMI port.
            try
            {
                String fixedRMIServerPort =
                    appConfig.getComponent(MAIN_CONFIG_GROUP,
                                           FIXED_RMI_PORT_COMPONENT);

                // A missing or empty value keeps the previous port. A non-numeric value throws
                // NumberFormatException out of createApplication, and the parsed number is not
                // range checked.
                if (fixedRMIServerPort != null &&
                    fixedRMIServerPort.length() > 0)
                {
                    ApplicationFactory.defaultRMIPort =
                        Integer.parseInt(fixedRMIServerPort);
                    logger.logp(Level.FINER, CLASS, "createApplicationInternal",
                                     "fixedRMIServerPort=" + fixedRMIServerPort);
                }
            }
            catch(CMException e)
            {
                throw new ConfigReadException("Can't read configuration", e);
            }

            // Must come after getAppConfig, which caches the name passed here.
            staticPafApplication = new StandardApplication(getApplicationName());

            Object appObject = createObject(appConfig);

            // A root object that is not an Application is wrapped in an Application with that
            // object as its only child, named after the config's content id string.
            if (!(appObject instanceof Application))
            {
                String appName = appConfig.getContentId().getContentIdString();

                // Wrap non application objects with an application wrapper.
                Map configMap = new HashMap();
                configMap.put("name", appName);

                ConfigRead basicConfig = new ConfigReadMap(configMap);

                if (appConfig != null) {
                    basicConfig = new ConfigReadImpl(appConfig, BOOT_NAME, basicConfig);
                }

                appObject = new Application(basicConfig, new Object[] { appObject }, new String[] { appName });
            }

            Application application = (Application)appObject;

            // Lets the application reach the factory that created it.
            application.setFactory(this);

            return application;
        }
        finally
        {
            logger.exiting(CLASS, "createApplicationInternal");
        }
    }

    /**
     * Reads object definitions from config content. Names and factory settings come from the group
     * given at construction; MBean, JMX and naming settings come from the "config" group.
     */
    private static class ConfigDefinition implements ContentObjectFactory.ObjectDefinition
    {
        protected String configGroup;

        public ConfigDefinition(String configGroup)
        {
            this.configGroup = configGroup;
        }

        public String getLocalName(ContentRead config)
        {
            return getComponent(config, "localName");
        }

        public String getRemoteName(ContentRead config)
        {
            return getComponent(config, "remoteName");
        }

        public String getFactoryName(ContentRead config)
        {
            return getComponent(config, "factoryName");
        }

        public String getFactoryMethod(ContentRead config)
        {
            return getComponent(config, "factoryMethod");
        }

        public ObjectName getMBeanName(ContentRead config)
        {
            ObjectName oName = null;
            // An ObjectName is built only when mbeanName is set, and it is built from the whole
            // "config" group, not from that value alone.
            String name = getComponent(config, MAIN_CONFIG_GROUP, "mbeanName");
            if(name != null)
            {
                try {
                    ConfigRead configRead =
                            new ConfigReadImpl(config, MAIN_CONFIG_GROUP);
                    oName = ObjectNameHelper.getObjectName(configRead);
                } catch(Throwable e) {
                    throw new ConfigReadException("Error getting domain "
                                                  + config.getContentId(), e);
                }
            }

            return oName;
        }

        public String getJmxServiceUrl(ContentRead config)
        {
            return getComponent(config, MAIN_CONFIG_GROUP, "jmxServiceUrl");
        }

        protected String getComponent(ContentRead config,
                                      String group, String name)
        {
            // Any failure, runtime exceptions included, is reported as ConfigReadException naming
            // the content id.
            try
            {
                return config.getComponent(group, name);
            }
            catch (Throwable t)
            {
                throw new ConfigReadException(
                    "Error accessing config " + config.getContentId(), t);
            }
        }

        protected String getComponent(ContentRead config, String name)
        {
            return getComponent(config, configGroup, name);
        }

        public Properties getNamingProperties(ContentRead config) {
            return ApplicationFactory.getNamingProperties(config, MAIN_CONFIG_GROUP);
        }

        public ContentRead getContent(ContentId contentId)
        {
            // The provider is looked up on every call, so one set after this definition was
            // created is used.
            ContentProvider provider = ApplicationFactory.getProvider();

            if (provider == null)
            {
                throw new ConfigReadException("A ContentProvider must be set before " +
                                              "object trees can be created");
            }

            try {
                return provider.getContent(contentId);
            } catch (Throwable t) {
                throw new ConfigReadException("Error accessing config content " + contentId, t);
            }
        }

        public Object[] getConstructorArgs(ContentObjectFactory factory, Class implClass,
                                           ContentRead config)
        {
            String localName = getLocalName(config);

            // Used only in messages. "a.b.Child" becomes "Child", while a name whose only dot is
            // the first character is kept whole.
            int dotIdx = localName.lastIndexOf('.');

            if (dotIdx > 0) {
                localName = localName.substring(dotIdx + 1);
            }

            // The first constructor argument is always the "config" group of this content.
            ConfigRead configRead = new ConfigReadImpl(config, MAIN_CONFIG_GROUP);

            Object[] constructorArgs = new Object[] { configRead };

            logger.logp(Level.FINEST, CLASS, "getConstructorArgs",
                         "config from " + config.getContentId());

            try
            {
                // With no references, the constructor gets only the ConfigRead.
                String[] names = config.getContentReferenceNames(configGroup);

                if (names != null && names.length > 0)
                {
                    ArrayList children = new ArrayList();

                    for (int i = 0; i < names.length; i++)
                    {
                        ContentId id = config.getContentReference(
                            BOOT_NAME, names[i]);

                        logger.logp(Level.FINEST, CLASS,
                                      "getConstructorArgs",
                                      "creating " + id);

                        // Only a direct self reference is detected here.
                        if (id.equals(config.getContentId()))
                        {
                            throw new ConfigReadException("Loop in tree: " + id +
                                                          " -> " + config.getContentId());
                        }

                        ContentRead cfg = getContent(id);

                        String onDemand = cfg.getComponent(
                            BOOT_NAME, "onDemand");

                        // On-demand children are passed as their ContentId, not created. The value
                        // is trimmed and compared ignoring case.
                        if (onDemand != null &&
                            "true".equalsIgnoreCase(onDemand.trim()))
                        {
                            children.add(id);
                        }
                        else
                        {
                            try
                            {
                                // Children are created in reference-name order, before the
                                // parent's constructor runs.
                                children.add(factory.createObject(cfg));
                            }
                            catch (CreateException e)
                            {
                                throw new CreateException("Couldn't instantiate " +
                                                          id, e);
                            }
                        }
                    }

                    if (children.size() == 0)
                    {
                        throw new ConfigReadException(
                            localName + " must have " +
                            "at least one child");
                    }

                    Object[] childrenArgs = null;

                    Constructor[] constructors =
                        implClass.getDeclaredConstructors();

                    // Declared constructors are tried in the order reflection returns them. The
                    // first one that can take each child in its own typed parameter wins.
                    for (int i = 0;
                         i < constructors.length && childrenArgs == null;
                         i++)
                    {
                        Constructor constructor = constructors[i];

                        childrenArgs = checkConstructor(constructor, children);
                    }

                    // A single child is passed as one argument of its own type.
                    if (childrenArgs == null && children.size() == 1)
                    {
                        childrenArgs = new Object[] { children.get(0) };
                    }
                    else if (childrenArgs == null)
                    {
                        // Otherwise all children go into one array. Its element type is the
                        // nearest superclass shared by every child: Integer and Long give Number,
                        // String and Integer give Object. Interfaces are not considered.
                        Class arrayType = children.get(0).getClass();

                        for (int i = 1; i < children.size(); i++)
                        {
                            Class c = children.get(i).getClass();

                            while (!arrayType.isAssignableFrom(c))
                            {
                                arrayType = arrayType.getSuperclass();
                            }
                        }

                        childrenArgs = new Object[1];

                        // This is ok, there does not seem to be a cover for
                        // using the reflection API and unfortunately, it does
                        // not seem to match function resolution either.
                        childrenArgs[0] = Array.newInstance(arrayType,
                                                            children.size());

                        Object[] arrayUntyped = children.toArray();

                        System.arraycopy(arrayUntyped, 0, childrenArgs[0], 0,
                                         children.size());
                    }

                    // Application classes receive (ConfigRead, Object[] children, String[] names).
                    // A single non-array child is wrapped in an array first.
                    if (Application.class.isAssignableFrom(implClass))
                    {
                        // Application constructors take the children as an array.

                        if (!(childrenArgs[0] instanceof Object[]))
                        {
                            childrenArgs[0] = new Object[] { childrenArgs[0] };
                        }

                        // names holds every reference name, including on-demand ones, in the same
                        // positions as the children.
                        constructorArgs = new Object[] { constructorArgs[0],
                                                         childrenArgs[0], names };
                    }
                    else
                    {
                        // Other classes receive the ConfigRead followed by the child arguments,
                        // one parameter each.
                        Object arg0 = constructorArgs[0];

                        constructorArgs =
                            new Object[1 + childrenArgs.length];

                        constructorArgs[0] = arg0;

                        System.arraycopy(childrenArgs, 0, constructorArgs,
                                         1, childrenArgs.length);
                    }
                }

                return constructorArgs;
            }
            catch (CreateException e)
            {
                // CreateException passes through unwrapped, so nested failures keep their
                // "Couldn't instantiate" chain.
                throw e;
            }
            catch (Throwable t)
            {
                throw new ConfigReadException("Error accessing config for " +
                                              localName, t);
            }
        }

        /**
         * Returns the children ordered to fit the constructor's parameters after the leading
         * ConfigRead, or null when no unique assignment is found.
         */
        Object[] checkConstructor(Constructor constructor, Collection children)
        {
            Class[] parameterTypes = constructor.getParameterTypes();

            // Applies only to two or more children, and only when there is exactly one parameter
            // per child plus the ConfigRead. A single child is handled by the caller.
            if (parameterTypes.length != children.size() + 1 ||
                children.size() < 2)
            {
                return null;
            }

            if (!ConfigRead.class.isAssignableFrom(parameterTypes[0]))
            {
                return null;
            }

            int count = children.size();

            Set[] possibleParameters = new Set[count];

            for (int i = 0; i < count; i++)
            {
                possibleParameters[i] = new HashSet();
            }

            // possibleParameters[i] collects every child that is an instance of parameter i+1.
            // Children that are equal collapse into one set entry, so such a constructor ends up
            // rejected.
            for (int i = 0; i < count; i++)
            {
                Iterator iterator = children.iterator();

                while (iterator.hasNext())
                {
                    Object child = iterator.next();

                    if (parameterTypes[i + 1].isInstance(child))
                    {
                        possibleParameters[i].add(child);
                    }
                }
            }

            // A parameter that no child fits rules out the constructor.
            if (hasMissingParameter(possibleParameters))
            {
                return null;
            }

            Object[] retVal = new Object[count];

            // Each round scans from the last parameter for one with exactly one candidate left and
            // no value yet. It assigns that child and removes it from every other set. Example:
            // parameters (Object, String) with children "a" and 1. String has only "a", so it
            // takes "a", and Object is left with only 1. If a round finds no such parameter, null
            // is returned. That happens with two String parameters and two strings, where both
            // sets hold two candidates.
            for (int attempt = 0; attempt < count; attempt++)
            {
                int i;

                for (i = count - 1; i >= 0; i--)
                {
                    if (possibleParameters[i].size() == 1 && retVal[i] == null)
                    {
                        Object param = possibleParameters[i].iterator().next();

                        removeParameter(possibleParameters, param);

                        retVal[i] = param;

                        break;
                    }
                }

                if (i < 0)
                {
                    return null;
                }
            }

            return retVal;
        }

        boolean hasMissingParameter(Set[] params)
        {
            int count = params.length;

            for (int i = 0; i < count; i++)
            {
                if (params[i].size() == 0)
                {
                    return true;
                }
            }

            return false;
        }

        void removeParameter(Set[] params, Object param)
        {
            int count = params.length;

            for (int i = 0; i < count; i++)
            {
                params[i].remove(param);
            }
        }

        public boolean useReconnectingProxy(ContentRead config)
        {
            String use = getComponent(config, configGroup, "useReconnectingProxy");
            // A missing value gives false.
            return Boolean.valueOf(use);
        }

    }

    /**
     * Create a bootContent, can be FilesContentRead or some other type of
     * ContentRead
     * @param context application context, see createApplication
     */
    protected ContentRead createBootContent(Object context)
    {
        try
        {
            ContentRead bootContent = null;
            File contentFile = null;

            if (context instanceof String[])
            {
                // The dorvavia.config system property overrides the first argument. Further
                // arguments are not used here.
                String fName = PropertyUtil.getSystemProperty(BOOT_NAME, null);

                if (fName == null)
                {
                    String[] argv = (String[])context;
                    if (argv.length > 0)
                        fName = argv[0];
                }

                if (fName != null)
                {
                    ClassLoader resourceStore = null;
                    boolean urlResource = false;

                    // Check if it is a URL (filesystem url).
                    try
                    {
                        // A string that parses as a URL is read through a class loader rooted at
                        // the URL's protocol, host and port. That loader has no parent, so only
                        // that location is searched, and the URL path becomes the resource name.
                        URL fileURL = new URL(fName);
                        URL resourceURL =
                            new URL(fileURL.getProtocol(),
                                    fileURL.getHost(),
                                    fileURL.getPort(), "/");
                        resourceStore = new URLClassLoader(new URL[]{resourceURL},
                                                           null);
                        fName = fileURL.getPath();
                        urlResource = true;
                        logger.logp(Level.INFO, CLASS, "createBootContent", "Booting with url: " + fileURL);
                    }
                    catch(MalformedURLException e)
                    {
                        // Not a URL
                    }

                    contentFile = new File(fName);

                    // A plain path is read from the file system when it exists, and otherwise from
                    // the context class loader.
                    if (resourceStore == null)
                    {
                        // If the resource exists in the file system, that is
                        // used, else, use the class loader. This code is run
                        // in a try/catch clause to accomodate cruel security
                        // managers.
                        try
                        {
                            if (!contentFile.exists())
                            {
                                resourceStore = Thread.currentThread().
                                    getContextClassLoader();
                            }
                        }
                        catch (SecurityException e)
                        {
                            // Except if it was denied to read from the
                            // filesystem, which is also means that we might as
                            // well read from CLASSPATH.
                            resourceStore = Thread.currentThread().
                                getContextClassLoader();
                        }
                    }

                    if (resourceStore != null)
                    {
                        // The given document seems to be located in
                        // CLASSPATH, read it from there.
                        if (!urlResource &&
                            fName.startsWith("/"))
                        {
                            fName = fName.substring(1);
                        }

                        InputStream resFile =
                            resourceStore.getResourceAsStream(fName);

                        // A bogus test, the boot file is not in fact located
                        // on disk. This means that the provider must be set
                        // and have at least rudimentary working code (no
                        // exceptions).
                        String providerPath = null;

                        // When the resource is not found, contentFile is still set and the file
                        // branch below runs instead.
                        if (resFile != null)
                        {
                            // Example: "conf/app/boot.properties" gives provider path "conf/app"
                            // and content id "boot". A name without a slash gives path "" and
                            // keeps the whole name minus the suffix.
                            int i = fName.lastIndexOf('/');

                            if (i >= 0) {
                                providerPath = fName.substring(0, i);
                            }
                            else {
                                providerPath = "";
                            }

                            // Further content is resolved relative to that path through the same
                            // class loader.
                            setProvider(
                                new FilesContentProvider(new File(providerPath),
                                                         resourceStore));

                            Properties props = new Properties();
                            props.load(resFile);

                            // We fake it a bit, by wacking off the file
                            // ending.
                            if (fName.endsWith(".properties")) {
                                fName = fName.substring(
                                    0, fName.length() - ".properties".length());
                            }

                            if (providerPath.length() > 0) {
                                fName = fName.substring(
                                    providerPath.length() + 1);
                            }

                            bootContent = new FilesContentRead(
                                props, new FilesContentId(fName));

                            // Dissalowing pasing both file and URL.
                            contentFile = null;
                        }
                    }
                }
            }
            else if (context instanceof File)
            {
                contentFile = (File)context;
            }
            else if (context instanceof InputStream)
            {
                Properties props = new Properties();
                // Properties.load reads ISO 8859-1 and leaves the caller's stream open.
                props.load((InputStream)context);

                bootContent = new FilesContentRead(props);
            }
            else if (context instanceof Properties)
            {
                bootContent = new FilesContentRead((Properties)context);
            }

            // Didn't play with URLs and other external resources let's go and make
            // use of the local file system instead.
            if (contentFile != null)
            {
                logger.logp(Level.FINE, CLASS, "createBootContent",
                                 "Loading from file: " + contentFile);

                bootContent = new FilesContentRead(contentFile);

                File providerRoot = contentFile;

                // A directory is itself the provider root. A file uses its parent directory, or
                // "." when it has none.
                if (!providerRoot.isDirectory())
                {
                    providerRoot = providerRoot.getParentFile();

                    if (providerRoot == null) {
                        providerRoot = new File(".");
                    }
                }

                setProvider(new FilesContentProvider(providerRoot));
            }

            // Unknown context types, and a String[] that yields no name, end here.
            if (bootContent == null) {
                throw new NullPointerException("No bootContent!");
            }

            return bootContent;
        }
        catch (Throwable t)
        {
            // Kludge to be able to print arrays.
            if (context instanceof String[])
            {
                // Arrays are spelled out in the message, e.g. String[]{"a","b"}.
                String[] strings = (String[])context;

                StringBuffer buffer = new StringBuffer();

                buffer.append("String[]{");

                for (int i = 0; i < strings.length; i++)
                {
                    if (i != 0) {
                        buffer.append(',');
                    }
                    buffer.append('"');
                    buffer.append(strings[i]);
                    buffer.append('"');
                }

                buffer.append('}');

                context = buffer.toString();
            }

            throw new ConfigReadException("Error creating boot content from context: " +
                                          context, t);
        }
    }


    /**
     * Gets the configuration directory of the current application.
     *
     * @return the config directory
     * @throws RuntimeException if the config directory cannot be found
     */
    public static File getConfigDirectory() throws RuntimeException
    {
        ContentProvider provider = getProvider();

        if (provider == null) {
            throw new RuntimeException("No content provider created yet!");
        }

        // Null for any provider that is not file based.
        return provider instanceof FilesContentProvider ?
            ( (FilesContentProvider)provider).getFilesRootDirectory() : null;
    }

    /**
     * Compares two context objects.
     */
    protected boolean equals(Object context1, Object context2)
    {
        // Two nulls count as equal; otherwise the first context's equals decides.
        if (context1 == null && context2 == null) {
            return true;
        }
        else if (context1 == null) {
            return false;
        }
        else {
            return context1.equals(context2);
        }
    }

    /**
     * Creates the config needed to create the application.
     */
    protected ContentRead getAppConfig(Object theContext)
    {
        logger.entering(CLASS, "getAppConfig", theContext);

        try
        {
            // Create the content read that we will boot off. This could be a
            // content provider or even a config. If it is a provider, getting
            // the appropriate application (appConfig) id from it will kindly
            // provide us with the needed config and it will have determined
            // how to translate contentId:s to config for the application
            // later.

            try
            {
                ContentRead bootObject =
                    createBootContent(theContext);

                String isContentProviderStr =
                    bootObject.getComponent(BOOT_NAME, "isContentProvider");

                // With isContentProvider true, the boot content itself becomes the provider and
                // must implement ContentProvider.
                if (Boolean.valueOf(isContentProviderStr).booleanValue()) {
                    setProvider((ContentProvider)bootObject);
                }

                ContentId appConfigId =
                    bootObject.getContentReference(BOOT_NAME, "appId");

                ContentRead appConfig;

                // Without appId, the boot content is itself the application config.
                if (appConfigId != null) {
                    appConfig =
                        getProvider().getContent(appConfigId);
                }
                else {
                    appConfig = bootObject;
                }

                // Cache the application name.
                currApplicationName =
                    appConfig.getComponent(MAIN_CONFIG_GROUP, "name");

                // Cache the installation root.
                String commonInstallRoot =
                    appConfig.getComponent(MAIN_CONFIG_GROUP, "installRoot");

                // A configured installRoot replaces the default computed by the factory.
                if (commonInstallRoot != null) {
                    theInstallRoot = new File(commonInstallRoot);
                }


                return appConfig;
            }
            catch (CMException e)
            {
                throw new ConfigReadException("Error creating application", e);
            }
        }
        finally
        {
            logger.exiting(CLASS, "getAppConfig");
        }
    }

    public static Properties getNamingProperties(
        ContentRead config, String groupName)
    {
        try {
            Properties props = new Properties();

            String[] names = config.getComponentNames(groupName);

            for (int i = 0; i < names.length; i++) {
                // Only names starting with "java.naming" are copied, e.g.
                // java.naming.provider.url.
                if (names[i].startsWith("java.naming")) {
                    props.put(names[i], config.getComponent(groupName, names[i]));
                }
            }

            return props;
        } catch (Throwable t) {
            throw new ConfigReadException(
                "Error getting naming properties for " + config.getContentId(), t);
        }
    }

    /**
     * Reads an application-client descriptor from the classpath and looks for
     * the dorvavia.config env-entry.
     */
    public static String getFileFromClientDescriptor()
    {
        try
        {
            InputStream resourceStream =
                ApplicationFactory.class.getClassLoader().
                getResourceAsStream(CLIENT_DESCRIPTOR_PATH);

            // Reached when main is given no arguments.
            if (resourceStream == null) {
                throw new ConfigReadException("Can not start. No argument given " +
                                              "and no " + CLIENT_DESCRIPTOR_PATH + " " +
                                              "resource found");
            }

            return getFileFromClientDescriptor(
                new ApplicationClientDescriptor(resourceStream));
        }
        catch (XMLDOMUtil.ParseException e)
        {
            throw new ConfigReadException("Client descriptor format error", e);
        }
    }

    public static String getFileFromClientDescriptor(JarFile jarFile)
        throws IOException
    {
        try
        {
            JarEntry entry = jarFile.getJarEntry(
                CLIENT_DESCRIPTOR_PATH);
            InputStream acdStream = jarFile.getInputStream(entry);
            ApplicationClientDescriptor descriptor =
                new ApplicationClientDescriptor(acdStream);
            return getFileFromClientDescriptor(descriptor);
        }
        catch (XMLDOMUtil.ParseException e)
        {
            throw new ConfigReadException("Client descriptor format error",
                                          e);
        }
    }

    /**
     * Reads the file entry from a application-client descriptor.
     */
    public static String getFileFromClientDescriptor(
        ApplicationClientDescriptor descriptor)
    {
        String configFile = null;

        Iterator iterator = descriptor.getEnvEntries();

        while (iterator.hasNext())
        {
            ApplicationClientDescriptor.EnvEntry entry =
                (ApplicationClientDescriptor.EnvEntry)iterator.next();

            // The first dorvavia.config entry wins. An entry without a type counts as a String.
            if (entry.name != null && entry.name.equals(BOOT_NAME))
            {
                if (entry.type != null &&
                    !entry.type.equals(String.class.getName()))
                {
                    throw new ConfigReadException(
                            "Only String env entries implemented (was " +
                        entry.type + ")");
                }

                configFile = entry.value;

                break;
            }
        }

        if (configFile == null)
        {
            throw new ConfigReadException(
                "No " + BOOT_NAME + " env entry name found " +
                "in " + CLIENT_DESCRIPTOR_PATH);
        }

        return configFile;
    }

    /**
     * Redirects System.out to the log to ensure that no System.out messages
     * are lost. System.err is also redirected to the same stream.
     */
    public static void initSystemOut()
    {
        try
        {
            InputStreamPipe in = new InputStreamPipe();
            OutputStreamPipe out = new OutputStreamPipe(in);

            Thread thread = new Thread(new SystemOutThread(in),
                                      "System.out/System.err");
            thread.setPriority(Thread.MIN_PRIORITY);
            // A daemon thread, so the reader never keeps the JVM alive.
            thread.setDaemon(true);
            thread.start();

            PrintStream stream = new PrintStream(out);

            System.setOut(stream);
            // Both streams share one pipe, so their lines interleave in the log at INFO.
            System.setErr(stream);

            logger.logp(Level.INFO, CLASS, "initSystemOut",
                              "System.out/System.err initialized");
        }
        catch(IOException e)
        {
            logger.severe("Can not start System.out/System.err stream");
            // Generated log message is sufficient
        }
    }

    private static class SystemOutThread implements Runnable
    {
        private static final String CLASS =
            SystemOutThread.class.getName();

        private InputStream in;

        public SystemOutThread(InputStream in)
        {
            this.in = in;
        }

        public void run()
        {
            try
            {
                BufferedReader reader =
                    new BufferedReader(new InputStreamReader(in));

                String line = reader.readLine();

                // The loop ends when the pipe reports end of stream.
                while(line != null)
                {
                    logger.logp(Level.INFO,
                                "SystemOutThread",
                                "run", line);

                    line = reader.readLine();
                }
            }
            catch(IOException e)
            {
                logger.logp(Level.SEVERE, CLASS, "run",
                              "Error handling System.out/System.err pipe, " +
                              "stopping", e);
            }
        }
    }

    static String[] removeDummyNameArg(String[] argv)
    {
        List args = new ArrayList();

        for (int i = 0; i < argv.length; i++)
        {
            // "-n" and the value after it are dropped, e.g. {"-n","web","boot.properties"} gives
            // {"boot.properties"}. A trailing "-n" is dropped alone.
            if ("-n".equals(argv[i]))
                i++;
            else
                args.add(argv[i]);
        }

        return (String[])args.toArray(new String[0]);
    }

    public static void main(String[] argv)
    {
        logger.entering(CLASS, "main", argv);

        try
        {
            argv = removeDummyNameArg(argv);

            // Installed before the application is created, so all config loading runs under this
            // security manager.
            System.setSecurityManager(new RMISecurityManager());

            initSystemOut();

            // Create the application, then run it via Runnable or, failing
            // that, via a reflectively looked up main method.
            Application app = null;

            // Without arguments, the boot name comes from META-INF/application-client.xml.
            if (argv.length > 0)
            {
                app = createApplication(argv);
            }
            else
            {
                app = createApplication(new String[] { getFileFromClientDescriptor() });
            }

            // Instances of PEARApplicationMBean already has its methods
            // wired to it.
            if (!(app instanceof PEARApplicationMBean))
            {
                // Runnable takes precedence over a main method.
                if (app instanceof Runnable)
                {
                    logger.logp(Level.FINER,
                                CLASS, "main",
                                "Application is Runnable, calling run");

                    ((Runnable)app).run();
                }
                else
                {
                    try
                    {
                        Method main = app.getClass().getMethod("main", new Class[] { String[].class });

                        // Only a void main(String[]) counts. It is invoked with no target, so it
                        // must be static.
                        if (main.getReturnType() != void.class)
                        {
                            throw new NoSuchMethodException("Not a real main()");
                        }

                        logger.logp(Level.FINER, CLASS, "main", "Invoking application main");

                        // Receives the arguments left after the "-n" pair is removed.
                        main.invoke(null, new Object[] { argv });
                    }
                    catch (InvocationTargetException e)
                    {
                        logger.logp(Level.SEVERE, CLASS, "main", "Exception in main",
                                    e.getTargetException());
                    }
                    catch (NoSuchMethodException e)
                    {
                        logger.logp(Level.SEVERE, CLASS, "main", "No main method", e);
                    }
                    catch (IllegalAccessException e)
                    {
                        logger.logp
                                (Level.SEVERE, CLASS, "main", "No access to main method", e);
                    }
                }
            }
        }
        catch (ConfigReadException e)
        {
            logger.logp(Level.SEVERE, CLASS, "main", "Got exception", e);
        }
        catch (CreateException e)
        {
            logger.logp(Level.SEVERE, CLASS, "main", "Can not create application", e);
        }
        catch (RuntimeException e)
        {
            logger.logp(Level.SEVERE, CLASS, "main", "Got exception", e);
        }
        catch (Error e)
        {
            logger.logp(Level.SEVERE, CLASS, "main", "Got error", e);
            // Errors are logged and rethrown, while exceptions end main after logging.
            throw e;
        }
        finally
        {
            logger.exiting(CLASS, "main");
        }
    }

    static void removeApplication()
    {
        theApplication = null;
    }

    public static void removeShutdownHook() {
        Runtime.getRuntime().removeShutdownHook(shutdownHook);
    }
}
