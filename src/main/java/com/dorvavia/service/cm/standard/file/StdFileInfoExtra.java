package com.dorvavia.service.cm.standard.file;

/**
 * StdFileInfoExtra is a StdFileInfo that also contains the information about isFolder().
 */
public class StdFileInfoExtra extends StdFileInfo {
	
	static final long serialVersionUID = -1L;

	protected boolean _isFolder;
	
	/**
	 * Adds only the folder flag. The superclass checksum-length check still applies.
	 */
	public StdFileInfoExtra(String uri, String mimeType, long length, byte[] checksum, long creationTime, long modifiedTime,
			long accessTime, boolean isFolder) {
		
		super(uri, mimeType, length, checksum, creationTime, modifiedTime, accessTime);
		
		_isFolder = isFolder;
	}
	
	public boolean isFolder() {
		return _isFolder;
	}

}
