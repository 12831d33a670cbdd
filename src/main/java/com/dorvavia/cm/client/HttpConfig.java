/*
 * Mutable holder of the connect timeout, read timeout and keep-alive flag, defaulting to 30
 * seconds, 300 seconds and on; the copy constructor takes all three values from another instance.
 */
package com.dorvavia.cm.client;

import com.dorvavia.config.ConfigUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Timeouts and keep-alive of the HTTP connections to the content hub.
 */
@PublicApi
public class HttpConfig {
	private long _connectTimeoutSeconds = 30;
	private long _readTimeoutSeconds = 300;
	private boolean _keepAlive = true;

	public HttpConfig() {}

	public HttpConfig(HttpConfig httpConfig) {
		ConfigUtil.checkNotNullParam(httpConfig, "httpConfig");

		_connectTimeoutSeconds = httpConfig.getConnectTimeoutSeconds();
		_readTimeoutSeconds = httpConfig.getReadTimeoutSeconds();
		_keepAlive = httpConfig.isKeepAlive();
	}

	public long getConnectTimeoutSeconds() {
		return _connectTimeoutSeconds;
	}

	/**
	 * No range check: zero or negative values are stored as given.
	 */
	public void setConnectTimeoutSeconds(long connectTimeoutSeconds) {
		_connectTimeoutSeconds = connectTimeoutSeconds;
	}

	public long getReadTimeoutSeconds() {
		return _readTimeoutSeconds;
	}

	public void setReadTimeoutSeconds(long readTimeoutSeconds) {
		_readTimeoutSeconds = readTimeoutSeconds;
	}

	public boolean isKeepAlive() {
		return _keepAlive;
	}

	public void setKeepAlive(boolean keepAlive) {
		_keepAlive = keepAlive;
	}

	@Override
	public String toString() {
		// Prints all three values, e.g. <connectTimeoutSeconds=30, readTimeoutSeconds=300,
		// keepAlive=true> for the defaults.
		return "<connectTimeoutSeconds=" + _connectTimeoutSeconds + ", readTimeoutSeconds="
			+ _readTimeoutSeconds + ", keepAlive=" + _keepAlive + ">";
	}
}
