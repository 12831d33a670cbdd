/*
 * Status contract: product version, numeric status code, and connected and serving flags.
 */
package com.dorvavia.cm.client;

import com.dorvavia.common.ProductVersion;

public interface ContentHubStatusProvider {
	public ProductVersion getProductVersion();

	public int getStatusCode();

	public boolean isConnected();

	public boolean isServing();
}
