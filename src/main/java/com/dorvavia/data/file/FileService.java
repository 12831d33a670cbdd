/*
 * Storage contract used by FileResource. An upload returns an identifier, and the variant together
 * with that identifier addresses the file's metadata, content and deletion.
 */
package com.dorvavia.data.file;

import com.dorvavia.service.cm.api.file.FileInfo;

import java.io.IOException;
import java.io.InputStream;

public interface FileService {

	public abstract String uploadFile(String variant, String mimeType,
			InputStream data) throws IOException;

	public abstract FileInfo getFileInfo(String variant, String uid) throws IOException;

	public abstract InputStream getFile(String variant, String uid)
			throws IOException;

	public abstract void deleteFile(String variant, String uid) throws IOException;
}
