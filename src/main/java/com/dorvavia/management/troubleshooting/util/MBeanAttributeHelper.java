/*
 * Reads single attributes from MBeans on a server found through MBeanHelper. Each ObjectName is
 * built from this host's domainless name and the application, module and component fixed at
 * construction. A detail level, an optional group and a name are added per call. The host name is
 * resolved once in the constructor, which throws UnknownHostException if the local host cannot be
 * resolved.
 */
package com.dorvavia.management.troubleshooting.util;

import com.dorvavia.application.Hostname;
import com.dorvavia.management.DetailLevel;
import com.dorvavia.management.util.MBeanHelper;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

public class MBeanAttributeHelper
{
    /**
     * A null agent id makes findMBeanServer take the first registered server, or create one if
     * none exists.
     */
    private final MBeanServer _mbeanServer = MBeanHelper.findMBeanServer(null);
    private final MBeanNameGenerator _mbeanNameGenerator;

    public MBeanAttributeHelper(String applicationName, String moduleName, String componentName)
            throws UnknownHostException
    {
        // The local machine's canonical host name is used, with its domain part removed by
        // Hostname.
        Hostname hostname = new Hostname(InetAddress.getLocalHost().getCanonicalHostName());
        String domainlessHostname = hostname.getDomainlessHostname();

        _mbeanNameGenerator = new MBeanNameGenerator(domainlessHostname, applicationName, moduleName, componentName);
    }

    public Object getMBeanAttribute(DetailLevel detailLevel, String name, String attributeName)
            throws InstanceNotFoundException, AttributeNotFoundException, ReflectionException,
            MBeanException, MalformedObjectNameException
    {
        // Passing a null group leaves the group key out of the ObjectName.
        return getMBeanAttribute(detailLevel, null, name, attributeName);
    }

    public Object getMBeanAttribute(DetailLevel detailLevel, String group, String name, String attributeName)
            throws InstanceNotFoundException, AttributeNotFoundException, ReflectionException,
            MBeanException, MalformedObjectNameException
    {
        // The detail level's toString value becomes the detailLevel key of the name.
        ObjectName objectName = _mbeanNameGenerator.getMBeanName(detailLevel.toString(), group, name);

        return MBeanHelper.getAttribute(objectName, _mbeanServer, attributeName);
    }

    public MBeanServer getMbeanServer()
    {
        return _mbeanServer;
    }

    public MBeanNameGenerator getMbeanNameGenerator()
    {
        return _mbeanNameGenerator;
    }
}
