/*
 * Output template policy that names the widget class to build for a policy. The class name is
 * stored as the widgetClassName component in the otData group. getWidgetClassName reads it,
 * getWidgetClass loads it and createPolicyWidget instantiates it.
 */
package com.dorvavia.cm.app;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.OutputTemplate;
import com.dorvavia.cm.policy.OutputTemplatePolicy;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class PolicyWidgetOutputTemplate extends OutputTemplatePolicy
    implements OutputTemplate
{
    public static final String WIDGET_CLASS_NAME_COMPONENT = "widgetClassName";
    public static final String WIDGET_CLASS_NAME_GROUP = "otData";

    /**
     * Create the widget that this output template 'represents'. Will not set
     * the policy on the created widget.
     *
     * @return  the new widget
     */
    public PolicyWidget createPolicyWidget()
        throws CMException, ClassNotFoundException, IllegalAccessException,
               InstantiationException
    {
        Class clazz = getWidgetClass();

        // Class.newInstance needs an accessible no-argument constructor, and the cast fails with
        // ClassCastException if the class is not a PolicyWidget.
        return (PolicyWidget) clazz.newInstance();
    }

    public Class getWidgetClass()
        throws CMException, ClassNotFoundException
    {
        String className = getWidgetClassName();

        return Class.forName(className);
    }

    public String getWidgetClassName()
        throws CMException, ClassNotFoundException
    {
        String widgetClassName = getComponent(WIDGET_CLASS_NAME_GROUP,
                                              WIDGET_CLASS_NAME_COMPONENT);

        // A missing or blank name is reported as ClassNotFoundException, so callers handle it like
        // a class that cannot be loaded.
        if (widgetClassName == null || widgetClassName.trim().length() == 0)
            throw new ClassNotFoundException("No widgetclass specified!");

        return widgetClassName;
    }

    public void setWidgetClassName(String className)
        throws CMException
    {
        setComponent(WIDGET_CLASS_NAME_GROUP, WIDGET_CLASS_NAME_COMPONENT,
                     className);
    }
}
