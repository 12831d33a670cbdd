/*
 * Embeddable variant of the MBean client that reports failures by throwing instead of ending the
 * JVM. The constructor loads the application properties as a class-path resource and finds the
 * MBeanServer module through a file-based content provider. It then creates a connector but does
 * not connect it. connect must run before execute, because it opens the connection and builds the
 * MBean proxy that execute reflects on. disconnect closes the connector and clears the proxy, so a
 * later execute needs a fresh connect.
 */
package com.dorvavia.pear.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentProvider;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.impl.FilesContentId;
import com.dorvavia.cm.client.impl.FilesContentProvider;
import com.dorvavia.cm.client.impl.FilesContentRead;
import com.dorvavia.pear.ApplicationFactory;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.pear.config.impl.ConfigReadImpl;
import com.dorvavia.pear.management.impl.ObjectNameHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarFile;

import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;

/**
 * MBean client for Dorvavia.  This one can be used as an
 * embedded client and run inside the application JVM.
 */
public class DorvaviaMBeanClient2 {
	public final static String META_CONFIG_GROUP = "meta";

    /**
     * Rooted at the directory part of the config path and used only to resolve the module
     * references of the application content.
     */
    protected final ContentProvider _provider;
    protected final ContentRead _appContent;
    protected final JMXConnector _connector;
    /**
     * Null until connect and again after disconnect; execute dereferences it.
     */
    protected Object _mbean;
    protected Map contextEnvironment;

    public DorvaviaMBeanClient2(JarFile jarFile) 
      throws Exception
    {
        this(ApplicationFactory.getFileFromClientDescriptor(jarFile));
    }

    /**
     * The path is split at the last '/': "conf/app/app.properties" gives provider path "conf/app"
     * and file "app.properties". A path without '/' makes substring(0, -1) throw
     * StringIndexOutOfBoundsException.
     */
    public DorvaviaMBeanClient2(String configfile) 
      throws Exception
    {
        int pathEnd = configfile.lastIndexOf('/');
        String providerPath = configfile.substring(0,pathEnd);
        String fileName = configfile.substring(pathEnd+1);        
        
        _provider = new FilesContentProvider(new File(providerPath));
        _appContent = createBootContent(providerPath,fileName);
        
        ContentRead modContent = findModuleConfig(_appContent, "MBeanServer");

        ConfigRead modConfig = new ConfigReadImpl(modContent,"config");
        String urlString = modConfig.getString("jmxServiceUrl");
        String factory = modConfig.getString(Context.INITIAL_CONTEXT_FACTORY);
        String ctxUrl = modConfig.getString(Context.PROVIDER_URL);
        
        contextEnvironment = new HashMap ();
        contextEnvironment.put(Context.INITIAL_CONTEXT_FACTORY, factory);
        contextEnvironment.put(Context.PROVIDER_URL, ctxUrl);
        
        JMXServiceURL url = new JMXServiceURL(urlString);
        
        // Created with a null environment; the naming settings are passed later, in connect.
        _connector = JMXConnectorFactory.newJMXConnector(url,null);
    }

    /**
     * Unlike the command-line client, there is no retry and no fallback to localName plus "MBean",
     * so the "mbeanClass" component must name a class loadable here.
     */
    public void connect() 
      throws Exception
    {
        _connector.connect(contextEnvironment);

        ConfigRead config = new ConfigReadImpl(_appContent, "config");

        MBeanServerConnection server = _connector.getMBeanServerConnection();
        ObjectName mbeanName = ObjectNameHelper.getObjectName(config);
        String className = _appContent.getComponent("dorvavia.config", "mbeanClass");
        Class mbeanClass = Class.forName(className);
        _mbean = MBeanServerInvocationHandler.newProxyInstance(server, mbeanName, mbeanClass, false);
    }

    public void disconnect() 
      throws Exception
    {
        _connector.close();
        _mbean = null;
    }

    public boolean execute(String methodName, String[] stringArgs)
      throws IllegalArgumentException, IllegalAccessException,
             InvocationTargetException
    {    
        Method method = null;
        Object[] methodArgs = null;

        // The proxy class is searched instead of the interface. It exposes the interface's methods
        // plus Object's public methods, so names such as toString also match.
        Method[] methods = _mbean.getClass().getMethods();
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
        
        // Reported to the caller as an exception, whereas the command-line client exits the JVM
        // here.
        if (methodArgs == null) {
            throw new IllegalArgumentException("Can not call method "+methodName+
                                               " with given arguments"+
                                               " in class "+
                                               _mbean.getClass().getName());
        }
        
        // Called once, with no retry. An exception thrown by the MBean or the connection reaches
        // the caller wrapped in InvocationTargetException.
        Object result = method.invoke(_mbean, methodArgs);
        
        if (!void.class.equals(method.getReturnType())) {
            System.out.println("Got result: "+result);
        }
        
        // Always true when it returns; failures are signalled only by exceptions.
        return true;
    }
    
    /**
     * Reads the file as a class-path resource through the context class loader, while the provider
     * opens the same path as a directory. The content name is the file name minus ".properties":
     * "app.properties" gives "app". The name is assumed to have that suffix.
     */
    protected static ContentRead createBootContent(String filePath, String fileName) 
      throws CMException, IOException
    {
        String resFileName = filePath+"/"+fileName;
        InputStream resFile = Thread.currentThread().getContextClassLoader().getResourceAsStream(resFileName);
        
        if (null==resFile) {
            throw new FileNotFoundException(resFileName);
        }
        Properties properties = new Properties();
        properties.load(resFile);

        String contentName = fileName.substring(0, fileName.length() - ".properties".length());
        return new FilesContentRead(properties, new FilesContentId(contentName));
    }
    
    /**
     * Tries first the reference whose name equals type, accepting it only if its configType
     * matches. Otherwise it scans all meta references in order, printing each name to stderr.
     * Returns null when no module matches.
     */
    protected ContentRead findModuleConfig(ContentRead appConfig,
        String type) throws CMException
    {
        ContentRead retVal = null;

        ContentId id = appConfig.getContentReference(META_CONFIG_GROUP, type);
        if (null!=id){
            ContentRead config = _provider.getContent(id);
            String cType = config.getComponent(META_CONFIG_GROUP, "configType");
            if (null!=cType && cType.equals(type)) {
                retVal = config;
            }
        }
        
        if (null==retVal) {
            // didn't work, fallback to a slower lookup.
            String[] names = appConfig.getContentReferenceNames(META_CONFIG_GROUP);

            for (int i = 0; (retVal == null) && (i < names.length); i++) {
                System.err.println("slow looking "+names[i]);
                id = appConfig.getContentReference(META_CONFIG_GROUP, names[i]);

                ContentRead config = _provider.getContent(id);
                String cType = config.getComponent(META_CONFIG_GROUP, "configType");

                if (type.equals(cType)) {
                    retVal = config;
                }
            }
        }

        return retVal;
    }    
    
    /**
     * Check if <code>stringArgs</code> can be converted to the types in the method signature of
     * <code>method</code>. A String constructor, then the static <code>valueOf</code> and
     * <code>parse</code> methods are tried; String arrays are supported as the last parameter.
     * 
     */
    protected Object[] tryToConvertArgs(Method method, String[] stringArgs)
    {
        // Same rules as the command-line client: surplus strings are ignored unless the last
        // parameter is String[], and a primitive parameter throws UnsupportedOperationException,
        // which escapes execute unchecked.
        Class[] parameterTypes = method.getParameterTypes();
        Object[] retVal = new Object[parameterTypes.length];

        for (int i = 0; i < retVal.length; i++) {

            if (stringArgs.length <= i) {
                return null;
            }

            Class currType = parameterTypes[i];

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
            Object arg = tryConstructor(currType, stringArg);

            // Unlike DorvaviaMBeanClient, there is no raw-string fallback, so a method with an
            // Object parameter never matches.
            if (arg == null) {
                arg = tryStaticMethod(currType, "valueOf", stringArg);

                if (arg == null) {
                    arg = tryStaticMethod(currType, "parse", stringArg);
                    if (arg == null) {
                        return null;
                    }
                }
            }

            retVal[i] = arg;
        }

        return retVal;
    }

    /**
     * A missing public String constructor or one that throws, such as Integer("x"), gives null, so
     * valueOf is tried next.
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
     * Needs a public static one-String method. A null result or a thrown exception gives null, and
     * the caller then tries parse or gives up.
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
}
