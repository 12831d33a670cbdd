/*
 * Mutable bean holding the web service URLs, credentials, variant and file path settings for the
 * adapter. Its MBean interface exposes the URLs, variant and user name, but not the password or
 * the file path configuration, so a management view shows only those.
 */
package com.dorvavia.cm.adapter.ws;

public class AdapterConfiguration implements AdapterConfigurationMBean {
	private String _userName;
	private String _password;
	private String _variant;
	private String _changesServiceUrl;
	private String _contentServiceUrl;
	private String _pingUrl;
	private String _versionHistoryServiceUrl;
	private String _fileServiceUrl;
	/**
	 * Starts as a default instance, so getFileServicePathConfig returns non-null unless the setter
	 * passes null.
	 */
	private FileServicePathConfig _fileServicePathConfig = new FileServicePathConfig();

	@Override
	public String getContentServiceUrl() {
		return _contentServiceUrl;
	}

	public void setContentServiceUrl(String contentServiceUrl) {
		_contentServiceUrl = contentServiceUrl;
	}

	@Override
	public String getChangesServiceUrl() {
		return _changesServiceUrl;
	}

	public void setChangesServiceUrl(String changesServiceUrl) {
		_changesServiceUrl = changesServiceUrl;
	}

	@Override
	public String getVariant() {
		return _variant;
	}

	public void setVariant(String variant) {
		_variant = variant;
	}

	@Override
	public String getUserName() {
		return _userName;
	}

	public void setUserName(String userName) {
		_userName = userName;
	}

	/**
	 * Not part of AdapterConfigurationMBean, so it is left out of the management view.
	 */
	public String getPassword() {
		return _password;
	}

	public void setPassword(String password) {
		_password = password;
	}

	public void setPingUrl(String pingUrl) {
		_pingUrl = pingUrl;
	}

	@Override
	public String getPingUrl() {
		return _pingUrl;
	}

	@Override
	public String getVersionHistoryServiceUrl() {
		return _versionHistoryServiceUrl;
	}

	public void setVersionHistoryServiceUrl(String url) {
		_versionHistoryServiceUrl = url;
	}

	@Override
	public String getFileServiceUrl() {
		return _fileServiceUrl;
	}

	public void setFileServiceUrl(String fileServiceUrl) {
		_fileServiceUrl = fileServiceUrl;
	}

	public FileServicePathConfig getFileServicePathConfig() {
		return _fileServicePathConfig;
	}

	public void setFileServicePathConfig(FileServicePathConfig fileServicePathConfig) {
		_fileServicePathConfig = fileServicePathConfig;
	}

}
