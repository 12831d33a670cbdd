/*
 * Holds one contained module together with its parent holder, its managed bean name and the
 * managed beans registered for it. addManagedBean appends a description and a name to two parallel
 * vectors, so the entries at the same position in both iterators belong to the same bean. The
 * lists stay aligned only while they are changed through that method, since the fields are public.
 * No method here sets the init or registration flags; callers set them directly.
 */
package com.dorvavia.service.management.standard;

import com.dorvavia.application.management.DescriptiveManagedBean;
import com.dorvavia.management.StandardManagedBeanName;
import com.dorvavia.service.management.api.ContainedModule;

import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ContainedModuleHolder
{
    private final static String CLASS = ContainedModuleHolder.class.getName();

    private final static Logger LOG = Logger.getLogger(CLASS);

    /**
     * The parent is stored exactly as passed, and nothing here checks it for null.
     */
    public ContainedModuleHolder parent;
    public ContainedModule containedModule;

    /** Indicates whether this ContainedModule has been inited */
    public boolean isInited = false;

    /** Indicates whether this ContainedModule has registered managed beans */
    public boolean hasRegisteredManagedBeans = false;
    
    public StandardManagedBeanName objectName;
    public Vector managedBeanDescriptions;
    public Vector managedBeanNames;
    
    /**
     * The bean lists start empty. The name is stored through setObjectName, so a subclass override
     * of that setter also sees the constructor's value.
     */
    public ContainedModuleHolder(ContainedModule cm, ContainedModuleHolder parent, StandardManagedBeanName objectName)
    {
        this.containedModule = cm;
        this.parent = parent;
        this.setObjectName(objectName);
        
        this.managedBeanDescriptions = new Vector();
        this.managedBeanNames = new Vector();
    }
    
    public StandardManagedBeanName getObjectName()
    {
        return objectName;
    }

    public void setObjectName(StandardManagedBeanName objectName)
    {
        this.objectName = objectName;
    }

    public ContainedModuleHolder getParent()
    {
        return parent;
    }

    public ContainedModule getContainedModule()
    {
        return containedModule;
    }

    public void addManagedBean(DescriptiveManagedBean managedBeanDescription,
            StandardManagedBeanName managedBeanName)
    {
        final String FUNC = "addManagedBean";
        final boolean trace = LOG.isLoggable(Level.FINER);
        if (trace) LOG.entering(CLASS, FUNC, new Object[]{managedBeanDescription, managedBeanName});

        try
        {
            managedBeanDescriptions.add(managedBeanDescription);
            managedBeanNames.add(managedBeanName);
        }
        finally
        {
            // The exit trace records both whole vectors, not just the pair that was added.
            if (trace) LOG.exiting(CLASS, FUNC, new Object[]{managedBeanDescriptions, managedBeanNames});
        }
    }

    public Iterator managedBeansIterator()
    {
        final String FUNC = "managedBeansIterator";
        final boolean trace = LOG.isLoggable(Level.FINER);
        if (trace) LOG.entering(CLASS, FUNC);

        try
        {
            // The iterator runs over the live Vector, so adding a bean during iteration makes its
            // next call throw ConcurrentModificationException.
            return this.managedBeanDescriptions.iterator();
        }
        finally
        {
            if (trace) LOG.exiting(CLASS, FUNC, managedBeanDescriptions);
        }

    }
    
    public Iterator managedBeanNamesIterator()
    {
        final String FUNC = "managedBeanNamessIterator";
        final boolean trace = LOG.isLoggable(Level.FINER);
        if (trace) LOG.entering(CLASS, FUNC);

        try
        {
            return this.managedBeanNames.iterator();
        }
        finally
        {
            if (trace) LOG.exiting(CLASS, FUNC, managedBeanNames);
        }
    }

}
