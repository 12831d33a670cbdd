/*
 * Adapts a JMX ObjectName to the ManagedBeanName interface. In get, the key domain maps to the
 * ObjectName domain and any other key maps to a key property. Both clone and toString use the
 * canonical name.
 */
package com.dorvavia.management.jmx;

import com.dorvavia.management.ManagedBeanName;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * An {@link ObjectName} as defined by JMX that represents the identity of a managed bean.
 */
@PublicApi
public class JMXManagedBeanName extends ObjectName implements ManagedBeanName
{
    private static final long serialVersionUID = 1L;

    public JMXManagedBeanName(String name) throws MalformedObjectNameException
    {
        super(name);
    }

    public JMXManagedBeanName(String domain, Hashtable table) throws MalformedObjectNameException
    {
        super(domain, table);
    }

    public JMXManagedBeanName(String domain, String key, String value) throws MalformedObjectNameException
    {
        super(domain, key, value);
    }

    public String get(String key)
    {
        // Because of this branch, a key property that is itself called domain cannot be read
        // through get.
        if ("domain".equals(key)) {
            return getDomain();
        } else {
            return getKeyProperty(key);
        }
    }

    public String[] getKeys()
    {
        List keys = new ArrayList();

        // The keys come from a Hashtable, so their order is unspecified.
        for (Enumeration e = getKeyPropertyList().keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            keys.add(key);
        }

        return (String[]) keys.toArray(new String[0]);
    }

    public Object clone()
    {
        try {
            // Re-parsing the canonical name of a valid ObjectName is expected to succeed, so the
            // checked exception is rethrown as a runtime one.
            return new JMXManagedBeanName(getCanonicalName());
        } catch (MalformedObjectNameException e) {
            throw new RuntimeException("This should not happend, if it does there is a bug in javax.management.ObjectName.", e);
        }
    }

    public String toString()
    {
        return getCanonicalName();
    }
}
