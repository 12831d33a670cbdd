/*
 * Holds one managed-bean description, filled in by the public constructor and read back through
 * plain getters. When no interface is given, the constructor falls back to the dynamic
 * managed-object interface and wraps the implementer so that it fits that interface. toString
 * joins group, name, detail level and the interface and implementer class names, using an empty
 * string for either class that is null.
 */
package com.dorvavia.application.management;

import com.dorvavia.management.DetailLevel;
import com.dorvavia.management.DynamicManagedObject;
import com.dorvavia.management.DynamicManagedObjectWrapper;

public class StandardDescriptiveManagedBean
        implements DescriptiveManagedBean
{
    protected Class _interface;

    protected Object _implementer;

    protected DetailLevel _detailLevel;

    protected String _name;

    protected String _group;

    /**
     * Leaves every field null, so a subclass assigns the protected fields itself; until then each
     * getter returns null.
     */
    protected StandardDescriptiveManagedBean()
    {
    }

    public StandardDescriptiveManagedBean(Class interfejs, Object implementer,
            DetailLevel detailLevel, String group, String name)
    {
        if (interfejs != null) {
            _interface = interfejs;
            _implementer = implementer;
        } else {
            _interface = DynamicManagedObject.class;
            _implementer = implementer instanceof DynamicManagedObject ? implementer
                    : new DynamicManagedObjectWrapper(implementer);
        }

        // TOP_LEVEL_STATUS is stored as null, so getDetailLevel never returns that constant and
        // callers see null in its place.
        _detailLevel = (detailLevel == DetailLevel.TOP_LEVEL_STATUS)
                ? null
                : detailLevel;
        _name = name;
        _group = group;
    }

    public String toString()
    {
        return "ManagedBeanDescription{" + getGroup() + "," + getName() + ","
                + _detailLevel + ","
                + (getInterface() != null ? getInterface().getName() : "")
                + "," +
                (getImplementer() != null ? getImplementer().getClass().
                getName()
                        : "");
    }

    public Class getInterface()
    {
        return _interface;
    }

    public Object getImplementer()
    {
        return _implementer;
    }

    public DetailLevel getDetailLevel()
    {
        return _detailLevel;
    }

    public String getGroup()
    {
        return _group;
    }

    public String getName()
    {
        return _name;
    }

}
