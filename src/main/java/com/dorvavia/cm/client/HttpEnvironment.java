/*
 * Holds the content hub base URL, which HttpClientInternal extends with service paths such as
 * /content-hub-status. The copy constructor lets components store and hand out independent
 * instances.
 */
package com.dorvavia.cm.client;

import com.dorvavia.config.ConfigUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Configuration data for connecting to the content hub over HTTP.
 */
@PublicApi
public class HttpEnvironment {
	private static final String DEFAULT_SERVICE_URL = "http://localhost:8081/content-hub";

	private String _serviceUrl = DEFAULT_SERVICE_URL;
	
	public HttpEnvironment() {}
	
	public HttpEnvironment(HttpEnvironment httpEnvironment) {
    	ConfigUtil.checkNotNullParam(httpEnvironment, "httpEnvironment");
    	
    	_serviceUrl = httpEnvironment.getServiceUrl();
	}

	public HttpEnvironment(String serviceUrl)
	{
		_serviceUrl = serviceUrl;
	}

	public String getServiceUrl() {
		return _serviceUrl;
	}

	public void setServiceUrl(String serviceUrl) {
    	// Rejects null, so copies made later through getServiceUrl carry a non-null value.
    	ConfigUtil.checkNotNullParam(serviceUrl, "serviceUrl");
    	
		_serviceUrl = serviceUrl;
	}

	@Override
	public String toString() {
		return "<serviceUrl='" + _serviceUrl + "'>";
	}
	
}
