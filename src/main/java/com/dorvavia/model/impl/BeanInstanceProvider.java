package com.dorvavia.model.impl;

/**
 * Creates the bean instances that models are stored in.
 */
public interface BeanInstanceProvider
{
    /**
     * A new instance of bean, or null if none can be made.
     */
    public Object newInstance(Class<?> bean);
}
