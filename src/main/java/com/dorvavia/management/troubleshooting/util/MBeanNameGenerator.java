/*
 * Builds JMX ObjectNames in a fixed domain from a stored host, application, module and component,
 * plus a detail level, optional group and name given per call. Keys always appear in the same
 * order, with group placed just before name when present.
 */
package com.dorvavia.management.troubleshooting.util;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public class MBeanNameGenerator
{
    private final String _hostname;
    private final String _application;
    private final String _module;
    private final String _component;

    public MBeanNameGenerator(String hostname, String application, String module, String component)
    {
        _hostname = hostname;
        _application = application;
        _module = module;
        _component = component;
    }

    public ObjectName getMBeanName(String detailLevel, String name)
            throws MalformedObjectNameException
    {
        return getMBeanName(detailLevel, null, name);
    }

    public ObjectName getMBeanName(String detailLevel, String group, String name)
            throws MalformedObjectNameException
    {
        // Example: host web1, application shop, module api, component orders, detail level HIGH,
        // no group and name requests give the keys
        // host=web1,application=shop,module=api,component=orders,detailLevel=HIGH,name=requests.
        // Values are joined unquoted, so a value containing a comma, colon or equals sign makes
        // the constructor throw MalformedObjectNameException.
        return new ObjectName(
                "com.dorvavia:" +
                        "host=" + _hostname + "," +
                        "application=" + _application + "," +
                        "module=" + _module + "," +
                        "component=" + _component + "," +
                        "detailLevel=" + detailLevel +
                        (group != null ? ",group=" + group : "") +
                        ",name=" + name);
    }
}
