/*
 * Creates bean instances reflectively through the no-argument constructor. It returns null for
 * interfaces or when instantiation fails; failures are only logged at FINE, so callers must handle
 * null.
 */
package com.dorvavia.model.impl;

import com.dorvavia.common.logging.LogUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class BeanInstanceProviderGeneric
    implements BeanInstanceProvider
{
    private static final Logger LOG = LogUtil.getLog();

    @Override
    public Object newInstance(Class<?> bean)
    {
        // Interfaces cannot be instantiated, so they return null without any logging.
        if(bean.isInterface())
        {
            return null;
        }
        
        try {
            return bean.newInstance();
        } catch (InstantiationException e) {
            LOG.log(Level.FINE, "Failed create instance", e);
        } catch (IllegalAccessException e) {
            LOG.log(Level.FINE, "Failed create instance", e);
        }

        return null;
    }

}
