/*
 * Static helpers over a JMX MBeanServer: locating or creating a server, reading one attribute or
 * all of them, and turning an ObjectName into a display string. Attribute lists come back sorted
 * by name through one shared comparator that places null names last.
 */
package com.dorvavia.management.util;

import com.dorvavia.management.StandardManagedBeanName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.ReflectionException;

public class MBeanHelper
{
    private static final Comparator<Attribute> ATTRIBUTE_COMPARATOR = new AttributeComparator();

    /**
     * Looks up servers registered under agentId, where null means any. If none exists, it creates
     * one, which createMBeanServer also registers so later lookups find it. The first entry of the
     * list is returned.
     */
    public static MBeanServer findMBeanServer(String agentId)
    {
        List<MBeanServer> mbeanservers = MBeanServerFactory.findMBeanServer(agentId);

        if (mbeanservers.size() <= 0) {
            MBeanServer server = MBeanServerFactory.createMBeanServer();

            mbeanservers = new ArrayList<MBeanServer>();

            mbeanservers.add(server);
        }

        return mbeanservers.get(0);
    }

    public static List<Attribute> getAttributes(ObjectName mbeanName, MBeanServer server)
            throws InstanceNotFoundException, IntrospectionException, ReflectionException
    {
        // Every attribute name declared in the MBean's info is collected and passed to the
        // overload that takes a name list.
        MBeanInfo beanInfo = server.getMBeanInfo(mbeanName);

        MBeanAttributeInfo[] attributeInfos = beanInfo.getAttributes();

        String[] attributeNames = new String[attributeInfos.length];

        for (int i = 0; i < attributeInfos.length; i++) {
            attributeNames[i] = attributeInfos[i].getName();
        }

        return getAttributes(mbeanName, server, attributeNames);
    }

    public static List<Attribute> getAttributes(ObjectName mbeanName, MBeanServer server,
                                                String[] attributeNames)
            throws InstanceNotFoundException, ReflectionException
    {
        // The server returns an AttributeList that can omit attributes it could not read; only
        // Attribute entries are kept before sorting.
        List<Object> attributes = server.getAttributes(mbeanName, attributeNames);
        List<Attribute> attrs = new ArrayList<Attribute>();

        for (Object o : attributes) {
            if (o instanceof Attribute) {
                attrs.add((Attribute) o);
            }
        }

        Collections.sort(attrs, ATTRIBUTE_COMPARATOR);

        return attrs;
    }

    public static Object getAttribute(ObjectName mbeanName, MBeanServer server, String attributeName)
            throws InstanceNotFoundException, ReflectionException, AttributeNotFoundException,
            MBeanException
    {
        Object attribute = server.getAttribute(mbeanName, attributeName);

        return attribute;
    }

    /**
     * Each key property is copied into a StandardManagedBeanName, excluded keys with a null value.
     * The domain entry is then set to null, and the string form is returned without its first
     * character.
     */
    public static String calculateDisplayName(ObjectName mbeanName,
                                              Collection<String> excludeProperties)
    {
        Hashtable<String, String> objectNameParts = mbeanName.getKeyPropertyList();

        StandardManagedBeanName newMBeanName = new StandardManagedBeanName();

        Iterator<Map.Entry<String, String>> iterator = objectNameParts.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            String key = entry.getKey();
            String value = null;

            if (!excludeProperties.contains(key)) {
                value = entry.getValue();
            }

            newMBeanName.set(key, value);
        }

        newMBeanName.set("domain", null);

        // substring(1) throws StringIndexOutOfBoundsException if the string form is empty.
        return newMBeanName.toString().substring(1);
    }

    private static class AttributeComparator implements Comparator<Attribute>, Serializable
    {
        private static final long serialVersionUID = -6515576565268717004L;

        @Override
        public int compare(Attribute o1, Attribute o2)
        {
            return compareCompareable(o1.getName(), o2.getName());
        }

        @Override
        public boolean equals(Object o)
        {
            // Equality by exact class makes every instance equal to every other, and hashCode
            // matches that.
            return o instanceof AttributeComparator &&
                    o.getClass() == AttributeComparator.class;
        }

        @Override
        public int hashCode()
        {
            return AttributeComparator.class.hashCode();
        }
    }

    /**
     * Two nulls compare equal, and a null sorts after any string; otherwise natural String order
     * applies, so the names "b", null and "a" sort to "a", "b", null.
     */
    private static int compareCompareable(String c1, String c2)
    {
        return c1 == null && c2 == null ? 0
                : c1 == null ? 1 : c2 == null ? -1 : c1.compareTo(c2);
    }
}
