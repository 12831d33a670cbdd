/*
 * Unchecked exception carrying an external resource URL; it passes no message to its superclass,
 * so getMessage returns null and callers read getExternalResourceURL instead.
 */
package com.dorvavia.unified.content;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class ResourceIsExternalException extends RuntimeException {
	private final String externalResourceURL;

	public ResourceIsExternalException(String externalResourceURL) {
		this.externalResourceURL = externalResourceURL;
	}

	/**
	 * Get the externalResourceURL attribute.
	 * 
	 * @return the external resource URL
	 */
	public String getExternalResourceURL() {
		return externalResourceURL;
	}
}
