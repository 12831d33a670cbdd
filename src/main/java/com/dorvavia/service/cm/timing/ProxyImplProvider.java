package com.dorvavia.service.cm.timing;

/**
 * Every timing proxy also implements this interface, so code holding only the proxy can reach its
 * ProxyTiming handler.
 */
public interface ProxyImplProvider
{
    /**
     * Returns the underlying instrumented object
     * of a lookup service proxy.
     * Underlying here is the object that would have been returned
     * by a call to the method of an object before it was wrapped by
     * a proxy. 
     * For an instrumented ContentService this could be an ProxyTiming instance.
     * @return the underlying instrumented object, or null
     */
    public Object getProxyImpl();
}
