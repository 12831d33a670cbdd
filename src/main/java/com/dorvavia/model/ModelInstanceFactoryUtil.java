package com.dorvavia.model;

/**
 * Helpers for ModelInstanceFactory.
 */
public class ModelInstanceFactoryUtil
{
    /**
     * A model on a new instance of the factory.
     */
    public static <T> ModelWrite newModelWrite(ModelInstanceFactory<T> factory)
        throws InstantiationException, IllegalAccessException
    {
        return factory.newModelWrite(factory.newInstance());
    }
}
