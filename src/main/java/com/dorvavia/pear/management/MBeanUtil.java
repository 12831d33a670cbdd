/*
 * Finds MBeans over a JMX connection and returns client proxies typed by each module's configured
 * interface. getModuleMBeans queries names, by default every domain starting with "Dorvavia", and
 * maps each ObjectName to getModuleMBean. That method reads the MBean's "Name" attribute and looks
 * up content with that name through the application's ContentProvider. It takes the
 * "dorvavia.config"/"mbeanClass" component as the interface name, falling back to DorvaviaMBean.
 * The interface is loaded with MBeanUtil's class loader and wrapped by
 * MBeanServerInvocationHandler.
 */
package com.dorvavia.pear.management;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentProvider;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.impl.FilesContentId;
import com.dorvavia.pear.ApplicationFactory;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;

@PublicApi
public class MBeanUtil
{
    public static Map getModuleMBeans(MBeanServerConnection server)
        throws MBeanException, IOException, CMException
    {
        // A null query adds no extra filter to the name pattern.
        return getModuleMBeans(server, null);
    }

    public static Map getModuleMBeans(MBeanServerConnection server,
                                      QueryExp query)
        throws MBeanException, IOException, CMException
    {
        try
        {
            // Matches every name whose domain starts with "Dorvavia", with any key properties. The
            // pattern is a constant, so a malformed-name error cannot arise from input.
            ObjectName objectName = new ObjectName("Dorvavia*:*");
            return getModuleMBeans(server, objectName, query);
        }
        catch (MalformedObjectNameException mone)
        {
            throw new RuntimeException("Should never happen!", mone);
        }
    }

    public static Map getModuleMBeans(MBeanServerConnection server,
                                      ObjectName filter,
                                      QueryExp query)
        throws MBeanException, IOException, CMException
    {
        // Keyed by ObjectName. An empty query result yields an empty map, and the first MBean that
        // fails aborts the whole call with its exception.
        Map pBeanMap = new HashMap();
        Set oNameSet = server.queryNames(filter, query);
        Iterator oNames = oNameSet.iterator();
        while (oNames.hasNext())
        {
            ObjectName oName = (ObjectName) oNames.next();
            pBeanMap.put(oName, getModuleMBean(server, oName));
        }
        return pBeanMap;
    }

    public static Object getModuleMBean(MBeanServerConnection server,
                                        ObjectName oName)
        throws MBeanException, IOException, CMException
    {
        try
        {
            String oClassName;
            oClassName = getModuleMBeanInterface(server, oName);
            ClassLoader cl = MBeanUtil.class.getClassLoader();
            // Passing false loads the interface without initializing it. The interface must be
            // visible to MBeanUtil's own loader.
            Class oClass = Class.forName(oClassName, false, cl);
            // The final false means the proxy does not implement NotificationEmitter.
            return MBeanServerInvocationHandler
                .newProxyInstance(server, oName, oClass, false);
        }
        catch (AttributeNotFoundException anfe)
        {
            // The three JMX lookup failures are wrapped as MBeanException naming the object.
            // IOException and CMException pass through unchanged.
            throw new MBeanException
                (anfe, "mbean interface name missing. Object:" + oName);
        }
        catch (ClassNotFoundException cnfe)
        {
            throw new MBeanException
                (cnfe, "mbean interface missing. Object:" + oName);
        }
        catch (InstanceNotFoundException infe)
        {
            throw new MBeanException
                (infe, "mbean instance missing. Object:" + oName);
        }
    }

    public static String getModuleMBeanInterface(MBeanServerConnection server,
                                                 ObjectName objectName)
        throws AttributeNotFoundException,
               InstanceNotFoundException,
               IOException,
               MBeanException,
               CMException
    {
        try
        {
            // The "Name" attribute is the module name. A null name, missing content or no
            // configured class falls back to DorvaviaMBean.
            String module =
                (String) server.getAttribute(objectName, "Name");

            if (module != null)
            {
                String className = getModuleMBeanInterface(module);
                if (className != null)
                {
                    return className;
                }
            }
            return DorvaviaMBean.class.getName();
        }
        catch (ReflectionException re)
        {
            throw new RuntimeException("Should never happen!", re);
        }
    }

    /**
     * Returns null when no content exists under the module name. The component itself may also be
     * null, and in both cases the two-argument overload falls back to DorvaviaMBean.
     */
    public static String getModuleMBeanInterface(String module)
        throws CMException
    {
        // The module name is used directly as the content id.
        ContentId id = new FilesContentId(module);
        ContentProvider provider = ApplicationFactory.getProvider();
        if(!provider.contentExists(id))
        {
            return null;
        }
        
        ContentRead moduleContent =
            provider.getContent(id);
        String comp = moduleContent.getComponent
            ("dorvavia.config", "mbeanClass");
        System.out.println("mod:" + module + " comp:" + comp);
        return comp;
    }
}
