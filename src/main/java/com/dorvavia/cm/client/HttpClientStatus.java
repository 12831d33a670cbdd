/*
 * Presents a DefaultHttpClient's configuration as read-only management attributes;
 * HttpClientInternal wraps its newly built client in this class and registers it as a managed
 * bean. Each string getter reads one component from the client and reports only its class name
 * without the package. The list getters walk the request and response interceptor chains by index.
 */
package com.dorvavia.cm.client;

import com.dorvavia.common.lang.ClassUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.impl.client.DefaultHttpClient;

public class HttpClientStatus implements HttpClientStatusMBean {
	/**
	 * Group name shared by the three beans HttpClientInternal registers: this client view, the
	 * pool view and the parameter view.
	 */
	static final String HTTP_CLIENT_STATUS_GROUP = "HttpClient";
	DefaultHttpClient _httpClient;

	public HttpClientStatus(DefaultHttpClient httpClient) {
		_httpClient = httpClient;
	}

	public int getRequestInterceptorCount() {
		return _httpClient.getRequestInterceptorCount();
	}
	
	public int getResponseInterceptorCount() {
		return _httpClient.getResponseInterceptorCount();
	}
	
	/**
	 * Returns null for a component the client does not have, so that attribute reads as null
	 * instead of failing.
	 */
	private String className(Object o) {
		if (o == null)
			return null;
		
		return ClassUtil.getClassNameWithoutPackage(o.getClass());
	}

	public String getAuthSchemes() {
		return className(_httpClient.getAuthSchemes());
	}

	public String getBackoffManager() {
		return className(_httpClient.getBackoffManager());
	}

	public String getConnectionBackoffStrategy() {
		return className(_httpClient.getConnectionBackoffStrategy());
	}

	public String getConnectionKeepAliveStrategy() {
		return className(_httpClient.getConnectionKeepAliveStrategy());
	}

	public String getConnectionReuseStrategy() {
		return className(_httpClient.getConnectionReuseStrategy());
	}

	public String getCookieSpecs() {
		return className(_httpClient.getCookieSpecs());
	}

	public String getCookieStore() {
		return className(_httpClient.getCookieStore());
	}

	public String getCredentialsProvider() {
		return className(_httpClient.getCredentialsProvider());
	}

	public String getHttpRequestRetryHandler() {
		return className(_httpClient.getHttpRequestRetryHandler());
	}

	public String getProxyAuthenticationStrategy() {
		return className(_httpClient.getProxyAuthenticationStrategy());
	}

	public String getRedirectStrategy() {
		return className(_httpClient.getRedirectStrategy());
	}

	public String getRequestExecutor() {
		return className(_httpClient.getRequestExecutor());
	}

	public List<String> getRequestInterceptor() {
		// The list capacity and the loop bound both come from the client's current count; entries
		// follow interceptor index order, and an empty chain gives an empty list.
		List<String> interceptors = new ArrayList<String>(getRequestInterceptorCount());
		for (int i = 0; i < getRequestInterceptorCount(); i++) {
			interceptors.add(className(_httpClient.getRequestInterceptor(i)));
		}
		return interceptors;
	}

	public List<String> getResponseInterceptor() {
		List<String> interceptors = new ArrayList<String>(getResponseInterceptorCount());
		for (int i = 0; i < getResponseInterceptorCount(); i++) {
			interceptors.add(className(_httpClient.getResponseInterceptor(i)));
		}
		return interceptors;
	}

	public String getRoutePlanner() {
		return className(_httpClient.getRoutePlanner());
	}

	public String getTargetAuthenticationStrategy() {
		return className(_httpClient.getTargetAuthenticationStrategy());
	}

	public String getUserTokenHandler() {
		return className(_httpClient.getUserTokenHandler());
	}
}
