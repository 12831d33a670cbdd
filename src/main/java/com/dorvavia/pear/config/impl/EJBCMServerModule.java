/*
 * Registers a computed eventDeliveryMode property whose getValue returns the eventDeliveryMode
 * setting of the EJBContainer module, read through getProperty each time it is called.
 */
package com.dorvavia.pear.config.impl;

import com.dorvavia.pear.config.ConfigRead;

public class EJBCMServerModule extends EJBServerBase
{
    public static final String DEPARTMENT_MAJOR = "departmentMajor";
    public static final String INPUTTEMPLATE_MAJOR = "inputTemplateMajor";

    public EJBCMServerModule(ConfigRead defaultConfig)
    {
        super(defaultConfig);
    }

    protected void initialize()
    {
        setComputed("eventDeliveryMode", new ComputedValue()
        {
            public String getValue()
            {
                return getProperty("EJBContainer", "eventDeliveryMode");
            }
        });
    }
}
