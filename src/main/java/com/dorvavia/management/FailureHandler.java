package com.dorvavia.management;

/**
 * Used to wrap a failure in a 
 * {@link com.dorvavia.management.ServiceNotAvailableException} and perform any
 * special action when handling the failure.
 */
public interface FailureHandler
{    
    /**
     * Handle a failure in a source. Typically used to avoid chained
     * exceptions in forwarding objects. The failure handler should probably
     * perform deregistration of remote managed objects as well, for example
     * accessing {@link ManagedBeanRegistry#unregisterManagedBean(ManagedBeanName)}.
     * 
     * @param service the source where the failure occurred
     * @param t the failure
     * @return an exception that can be thrown to the caller
     */
    public ServiceNotAvailableException handleFailure(Object service, Throwable t);
}
