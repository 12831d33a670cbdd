/*
 * Management interface that HttpClientStatus implements and HttpClientInternal registers together
 * with it. The string getters carry simple class names of the HTTP client's components, and the
 * two list getters carry one such name per interceptor in index order.
 */
package com.dorvavia.cm.client;

import java.util.List;

public interface HttpClientStatusMBean {
    
    public int getRequestInterceptorCount();
    
    public int getResponseInterceptorCount();
    
    public String getAuthSchemes();
    
    public String getBackoffManager();
    
    public String getConnectionBackoffStrategy();
    
    public String getConnectionKeepAliveStrategy();
    
    public String getConnectionReuseStrategy();
    
    public String getCookieSpecs();
    
    public String getCookieStore();
    
    public String getCredentialsProvider();
    
    public String getHttpRequestRetryHandler();
    
    public String getProxyAuthenticationStrategy();
    
    public String getRedirectStrategy();
    
    public String getRequestExecutor();
    
    public List<String> getRequestInterceptor();
    
    public List<String> getResponseInterceptor();
    
    public String getRoutePlanner();
    
    public String getTargetAuthenticationStrategy();
    
    public String getUserTokenHandler();
    
}
