/*
 * Read-only management view of the adapter's URLs, variant and user name.
 */
package com.dorvavia.cm.adapter.ws;

public interface AdapterConfigurationMBean {
	public String getContentServiceUrl();
	public String getChangesServiceUrl();
	public String getVersionHistoryServiceUrl();
	public String getFileServiceUrl();
	public String getPingUrl();
	public String getVariant();
	public String getUserName();

}
