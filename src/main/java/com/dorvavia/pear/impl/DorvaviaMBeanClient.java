/*
 * Command-line tool that calls one operation of an application's MBean on a remote JMX server, or
 * lists that MBean's operations when not given exactly one argument. The private constructor reads
 * the application content named by the client descriptor. It finds the module whose meta
 * configType is "MBeanServer" and connects to that module's jmxServiceUrl, retrying while the
 * server is not up yet. The connection is kept in static fields that execute and debug read
 * afterwards. execute builds a proxy for the MBean interface, picks the first same-named method
 * whose parameters can be built from the string arguments, and prints the result.
 */
package com.dorvavia.pear.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.pear.ApplicationFactory;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.pear.config.impl.ConfigReadImpl;
import com.dorvavia.pear.management.impl.ObjectNameHelper;
import com.dorvavia.util.ExceptionPrinter;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;

/**
 * MBean client for Dorvavia.
 */
public class DorvaviaMBeanClient extends ApplicationFactory
{
    /**
     * Group name used both for listing the module references and for reading each module's
     * configType component in getModuleConfig.
     */
    public final static String META_CONFIG_GROUP = "meta";

    /**
     * Created at most once and reused on every connection attempt, so each retry calls connect on
     * the same connector.
     */
    protected static JMXConnector serverConnector;
    protected static MBeanServerConnection remoteMBeanServer;

    protected ContentRead appConfig;
    protected ConfigRead config;
    protected ContentRead moduleConfig;

    /**
     * Main when executed from command line.
     */
    public static void main(String[] args)
    {
        DorvaviaMBeanClient dorvaviaMBeanClient = new DorvaviaMBeanClient();

        // The single argument is a call expression such as "setLevel(FINE, x)"; splitting on "(",
        // ")" and "," and trimming gives "setLevel", "FINE", "x", so the method name is "setLevel"
        // with arguments ["FINE", "x"].
        if (args.length == 1) {
            String[] stringArgs = new String[] { };
            // StringTokenizer yields no empty tokens, so "reset()" gives only "reset" and an empty
            // argument array. An argument cannot itself contain a comma or a parenthesis.
            StringTokenizer tok = new StringTokenizer(args[0], "(),");
            List list = new ArrayList();

            while (tok.hasMoreTokens()) {
                String val = tok.nextToken().trim();

                list.add(val);
            }

            stringArgs = (String[]) list.toArray(new String[] { });

            String methodName = stringArgs[0];
            String[] methodArgs = new String[stringArgs.length - 1];

            for (int i = 0; i < methodArgs.length; i++) {
                methodArgs[i] = stringArgs[i + 1];
            }

            dorvaviaMBeanClient.execute(methodName, methodArgs);
        }
        else {
            dorvaviaMBeanClient.debug();
        }

        // Status 0 is returned even when execute only printed an exception; status 1 comes only
        // from the exit calls in the constructor and in execute.
        System.exit(0);
    }

    /**
     * Every failure here prints a message and ends the JVM instead of throwing. A missing
     * MBeanServer module ends it with status 0, and the other failures with status 1.
     */
    private DorvaviaMBeanClient()
    {
        super(DorvaviaMBeanClient.class);

        String configFile;

        configFile = getFileFromClientDescriptor();

        appConfig = getAppConfig(new String[] { configFile });

        String factory;
        String url;

        try {
            // Kept in a field because debug builds the MBean's ObjectName from it.
            config = new ConfigReadImpl(appConfig, "config", null);

            moduleConfig = getModuleConfig(appConfig, "MBeanServer");

        }
        catch (CMException e) {
            System.out.println("Can not read configuration");
            System.exit(1);
        }

        if (moduleConfig == null) {
            System.out.println("No MBeanServer found in application");
            System.exit(0);
        }

        ConfigRead mbeanServerConfig = new ConfigReadImpl(moduleConfig, "config");
        String sUrl;

        sUrl = mbeanServerConfig.getString("jmxServiceUrl");
        factory = mbeanServerConfig.getString(Context.INITIAL_CONTEXT_FACTORY);
        url = mbeanServerConfig.getString(Context.PROVIDER_URL);

        // The same map is used both to create the connector and to connect it.
        Map contextEnvironment = new HashMap();

        contextEnvironment.put(Context.INITIAL_CONTEXT_FACTORY, factory);
        contextEnvironment.put(Context.PROVIDER_URL, url);

        JMXServiceURL serviceURL = null;

        try {
            serviceURL = new JMXServiceURL(sUrl);
        }
        catch (MalformedURLException e) {
            System.out.println("Invalid service url (was " + sUrl + ")");
            System.exit(1);
        }

        // 60 attempts with 500 ms pauses give at most 59 pauses, about 29.5 s of waiting, before
        // the "30s" message. This lets the client start before the server is listening.
        int numberOfAttempts = 60;
        boolean isConnected = false;

        while (!isConnected) {
            try {
                if (serverConnector == null) {
                    serverConnector = JMXConnectorFactory.newJMXConnector(serviceURL, contextEnvironment);
                }

                serverConnector.connect(contextEnvironment);
                isConnected = true;
            }
            catch (IOException e) {
                // Pre-decrement: the first failure leaves 59 and a retry follows; the 60th failure
                // reaches 0 and exits. An interrupted sleep skips the rest of the pause, but that
                // attempt is already counted.
                if (--numberOfAttempts > 0) {
                    try {
                        Thread.sleep(500);
                        continue;
                    }
                    catch (InterruptedException ee) {
                        continue;
                    }
                }

                System.out.println("Could not connect to MBean server within 30s: " + e);
                System.exit(1);
            }
        }

        try {
            remoteMBeanServer = serverConnector.getMBeanServerConnection();
        }
        catch (IOException e) {
            System.out.println("Can not connect to MBean server");
            System.exit(1);
        }

    }

    /**
     * The interface class comes from the "mbeanClass" component or, if that is absent, from
     * localName plus "MBean" (localName "Cache" gives "CacheMBean"). It must be loadable on the
     * client's classpath. The proxy is created without notification support.
     */
    public void execute(String methodName, String[] stringArgs)
    {
        try {
            ConfigRead config = new ConfigReadImpl(appConfig, "config", null);

            ObjectName mbeanName = ObjectNameHelper.getObjectName(config);
            String mbeanClassName = appConfig.getComponent("dorvavia.config", "mbeanClass");
            
            if (mbeanClassName == null) {
                mbeanClassName = appConfig.getComponent("dorvavia.config", "localName") + "MBean";
            }

            Class mbeanClass = Class.forName(mbeanClassName);

            Object mbean = MBeanServerInvocationHandler.newProxyInstance(remoteMBeanServer, mbeanName, mbeanClass, false);

            Method method = null;
            Object[] methodArgs = null;

            // The first method with the name whose parameters all convert is chosen, so with
            // overloads the result depends on the order getMethods returns them in.
            Method[] methods = mbeanClass.getMethods();
            for (int i = 0; i < methods.length; i++) {
                Method currMethod = methods[i];

                if (currMethod.getName().equals(methodName)) {
                    Object[] args = tryToConvertArgs(currMethod, stringArgs);
                    if (args != null) {
                        methodArgs = args;
                        method = currMethod;
                        break;
                    }
                }
            }

            if (methodArgs == null) {
                System.out.println("Can not call method " + methodName + " with given arguments in class "
                        + mbeanClass.getName());
                System.exit(1);
            }

            Object result = null;
            // Only a call that fails because the MBean is not registered yet is retried. The proxy
            // reports InstanceNotFoundException wrapped in UndeclaredThrowableException because
            // the interface does not declare it. 50 attempts 500 ms apart allow about 24.5 s.
            int numberOfAttempts = 50;
            boolean callDone = false;

            while (!callDone) {
                try {
                    result = method.invoke(mbean, methodArgs);
                    callDone = true;
                }
                catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();

                    if ((cause instanceof UndeclaredThrowableException)
                            && (cause.getCause() instanceof InstanceNotFoundException)) {

                        if (--numberOfAttempts > 0) {
                            try {
                                Thread.sleep(500);
                                continue;
                            }
                            catch (InterruptedException ee) {
                                continue;
                            }
                        }
                        // Once the attempts are used up, the exception goes to the outer catch
                        // like any other failure.
                        throw e;
                    }
                    else {
                        throw e;
                    }
                }
            }

            // Void operations print "Done"; others print the result's toString, or "null".
            if (void.class.equals(method.getReturnType())) {
                System.out.println("Done");

                return;
            }

            System.out.println("Got result: " + result);
        }
        catch (Exception e) {
            System.err.println("Retry didn't help: " + e);
            System.out.println(ExceptionPrinter.printException(e));
        }
    }
    
    /**
     * Check if <code>stringArgs</code> can be converted to the types in the method signature of
     * <code>method</code>. A String constructor, then the static <code>valueOf</code> and
     * <code>parse</code> methods are tried; String arrays are supported as the last parameter.
     * 
     */
    protected Object[] tryToConvertArgs(Method method, String[] stringArgs)
    {
        // Returns null when the method has more parameters than there are strings. Surplus strings
        // are ignored unless the last parameter is String[], which takes all the rest: m(Integer,
        // String[]) with ["5", "a", "b"] gives [5, ["a", "b"]].
        Class[] parameterTypes = method.getParameterTypes();
        Object[] retVal = new Object[parameterTypes.length];

        for (int i = 0; i < retVal.length; i++) {

            // This check runs before the array case, so a trailing String[] parameter needs at
            // least one string left; m(String[]) with no strings returns null.
            if (stringArgs.length <= i) {
                return null;
            }

            Class currType = parameterTypes[i];

            // The exception is thrown rather than returning null, so in execute it ends the method
            // search through the outer catch instead of moving on to the next overload.
            if (currType.isPrimitive()) {
                throw new UnsupportedOperationException("Can not handle primitive types (yet)");
            }

            if (currType.isArray()) {
                if ((i + 1) < parameterTypes.length) {
                    throw new UnsupportedOperationException("Can only handle array at end of argument list");
                }

                String[] tmpArg = new String[0];

                if (!(tmpArg.getClass().equals(currType))) {
                    throw new UnsupportedOperationException("Can only handle String arrays (yet)");
                }

                tmpArg = new String[stringArgs.length - i];
                for (int j = 0; j < tmpArg.length; j++) {
                    tmpArg[j] = stringArgs[i + j];
                }

                retVal[i] = tmpArg;

                return retVal;
            }

            String stringArg = stringArgs[i];
            // Order matters: for Integer the String constructor already succeeds. A String
            // parameter matches through String(String). Object has neither a String constructor
            // nor static valueOf or parse, so it reaches the raw-string case below.
            Object arg = tryConstructor(currType, stringArg);

            if (arg == null) {
                arg = tryStaticMethod(currType, "valueOf", stringArg);
            }

            if (arg == null) {
                arg = tryStaticMethod(currType, "parse", stringArg);
            }

            if (arg == null) {
                if (currType.equals(Object.class)) {
                    arg = stringArg;
                }
            }

            if (arg == null) {
                return null;
            }

            retVal[i] = arg;
        }

        return retVal;
    }

    /**
     * Returns null when there is no public String constructor or when it throws: Integer("abc")
     * fails with a NumberFormatException wrapped in InvocationTargetException, and the next
     * strategy is tried.
     */
    protected Object tryConstructor(Class type, String stringArg)
    {
        try {
            Constructor constructor = type.getConstructor(new Class[] { String.class });
            return constructor.newInstance(new Object[] { stringArg });
        }
        catch (IllegalAccessException e) {
            return null;
        }
        catch (InstantiationException e) {
            return null;
        }
        catch (InvocationTargetException e) {
            return null;
        }
        catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * Invoked with a null target, so methodName must be a public static method taking one String.
     * A null return value counts as failure, just like a thrown exception.
     */
    protected Object tryStaticMethod(Class type, String methodName, String stringArg)
    {
        try {
            Method method = type.getMethod(methodName, new Class[] { String.class });
            return method.invoke(null, new Object[] { stringArg });
        }
        catch (IllegalAccessException e) {
            return null;
        }
        catch (InvocationTargetException e) {
            return null;
        }
        catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * Maps each argument to its runtime class; a null element makes getClass throw
     * NullPointerException.
     */
    protected Class[] getTypesFromArgs(Object[] args)
    {
        Class[] retVal = new Class[args.length];

        for (int i = 0; i < args.length; i++) {
            retVal[i] = args[i].getClass();
        }

        return retVal;
    }

    public void debug()
    {
        try {
            // The name is built through ObjectNameHelper, as execute does. Only operation names are printed.
            ObjectName mbeanName = ObjectNameHelper.getObjectName(config);

            // Queries the server's metadata directly, so unlike execute it needs neither a proxy
            // nor the interface class on the client's classpath.
            MBeanInfo info = remoteMBeanServer.getMBeanInfo(mbeanName);
            MBeanOperationInfo[] mbeanOpInfo = info.getOperations();

            for (int i = 0; i < mbeanOpInfo.length; i++) {
                System.out.println("Method:" + mbeanOpInfo[i].getName());
            }

        }
        catch (Exception e) {
            System.out.println(ExceptionPrinter.printException(e));
        }
    }

    /**
     * Loads every meta reference in order through getProvider() until one has a configType equal
     * to type. It returns null if none does, which the constructor reports as "No MBeanServer
     * found".
     */
    protected ContentRead getModuleConfig(ContentRead appConfig, String type) throws CMException
    {
        ContentRead retVal = null;

        String[] names = appConfig.getContentReferenceNames(META_CONFIG_GROUP);

        for (int i = 0; (retVal == null) && (i < names.length); i++) {
            ContentId id = appConfig.getContentReference(META_CONFIG_GROUP, names[i]);

            ContentRead moduleConfig = getProvider().getContent(id);

            String currType = moduleConfig.getComponent(META_CONFIG_GROUP, "configType");

            if (type.equals(currType)) {
                retVal = moduleConfig;
            }

        }

        return retVal;
    }
}
