/*
 * Exposes a DynamicManagedObject to a JMX MBean server as a read-only dynamic MBean. The
 * constructor reads the attribute names once, keeps them in a set that filters every later read,
 * and builds a fixed MBeanInfo. getAttribute and getAttributes then fetch live values from the
 * wrapped object. Writes and operation calls are refused: setAttribute and invoke throw, and
 * setAttributes sets nothing.
 */
package com.dorvavia.management.jmx;

import com.dorvavia.management.DynamicManagedObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.logging.Logger;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.ReflectionException;

public class DynamicMBeanWrapper implements DynamicMBean
{
    private static final String CLASS = DynamicMBeanWrapper.class.getName();
    private static final Logger LOG = Logger.getLogger(CLASS);

    private final DynamicManagedObject _managedObject;
    /**
     * This set is fixed at construction and never refreshed, so any name the object reports later
     * stays unknown.
     */
    private final HashSet _attributeNameSet;
    private final MBeanInfo _mBeanInfo;

    /**
     * Create a new DynamicMBeanWrapper for the specified {@link DynamicManagedObject}.
     * All the JavaBeans style attributes of the DynamicManagedObject, as discovered by
     * {@link DynamicManagedObject#getAttributeNames() DynamicManagedObject.getAttributeNames()},
     * will be exposed as attributes using the JMX API DynamicMBean interface.
     *
     * @param managedObject the dynamic managed object to wrapp
     */
    public DynamicMBeanWrapper(DynamicManagedObject managedObject) 
    {
        _managedObject = managedObject;
        String[] attributeNames = managedObject.getAttributeNames();
        _attributeNameSet = new HashSet(Arrays.asList(attributeNames));
        MBeanAttributeInfo[] attributeInfos = new MBeanAttributeInfo[attributeNames.length];
        for (int i = 0; i < attributeNames.length; i++) {
            String name = attributeNames[i];
            // The value is read only to pick a type name. A null value gives java.lang.Object, and
            // that type stays in the MBeanInfo even if the attribute later holds an Integer.
            Object value = managedObject.getAttribute(name);
            Class valueClass = (value != null ? value.getClass() : Object.class);
            // Every attribute is readable and not writable. The is-getter flag is set only when
            // the value read above is a Boolean.
            attributeInfos[i] = new MBeanAttributeInfo(name, valueClass.getName(),
                    null, true, false, Boolean.class.equals(valueClass));
        }
        // Description, constructors, operations and notifications are null, so the MBean lists
        // attributes only.
        _mBeanInfo = new MBeanInfo(managedObject.getClassName(), null, attributeInfos,
                null, null, null);
    }

    /* (non-Javadoc)
     * @see javax.management.DynamicMBean#getAttribute(java.lang.String)
     */
    public Object getAttribute(String attribute) 
        throws AttributeNotFoundException
    {
        // Names outside the set never reach the wrapped object.
        if (_attributeNameSet.contains(attribute)) {
            return _managedObject.getAttribute(attribute);
        } else {
            throw new AttributeNotFoundException("No attribute called " + attribute);
        }
    }

    /* (non-Javadoc)
     * @see javax.management.DynamicMBean#getAttributes(java.lang.String[])
     */
    public AttributeList getAttributes(String[] attributes) 
    {
        // The LinkedHashSet keeps request order and drops repeated names, and retainAll removes
        // unknown names without error. A request for Foo, FooBar, Bar therefore yields a list of
        // Foo then Bar.
        HashSet nameSet = new LinkedHashSet(Arrays.asList(attributes));
        nameSet.retainAll(_attributeNameSet);
        AttributeList result = new AttributeList();
        Iterator iterator = nameSet.iterator();
        while (iterator.hasNext()) {
            String name = (String)iterator.next();
            Object value = _managedObject.getAttribute(name);
            result.add(new Attribute(name, value));
        }
        return result;
    }

    /* (non-Javadoc)
     * @see javax.management.DynamicMBean#setAttribute(javax.management.Attribute)
     */
    public void setAttribute(Attribute attribute) 
        throws AttributeNotFoundException
    {
        throw new AttributeNotFoundException("No set method for attribute " + 
                (attribute != null ? attribute.getName() : null));
    }

    /* (non-Javadoc)
     * @see javax.management.DynamicMBean#setAttributes(javax.management.AttributeList)
     */
    public AttributeList setAttributes(AttributeList attributes) 
    {
        // An empty list reports that none of the given attributes were set.
        return new AttributeList();
    }

    /* (non-Javadoc)
     * @see javax.management.DynamicMBean#invoke(java.lang.String, java.lang.Object[], java.lang.String[])
     */
    public Object invoke(String actionName, Object[] params, String[] signature) 
        throws ReflectionException
    {
        // No operations are declared in the MBeanInfo, so each call fails this way.
        throw new ReflectionException(new NoSuchMethodException("No invokes supported"));
    }

    /* (non-Javadoc)
     * @see javax.management.DynamicMBean#getMBeanInfo()
     */
    public MBeanInfo getMBeanInfo() 
    {
        return _mBeanInfo;
    }
}
