/*
 * Extends the raw local-disk store so that each stored file has a sibling "<path>.metadata"
 * properties file holding its mime type. fileSaved writes this sidecar after a save. getFileInfo
 * merges the sidecar's mime type with the raw store's URI, length and times. deleteFile removes
 * the sidecar before the file itself.
 */
package com.dorvavia.data.file;

import com.dorvavia.cm.client.FilenameEncoding;
import com.dorvavia.common.io.StreamUtil;
import com.dorvavia.service.cm.api.file.FileInfo;
import com.dorvavia.service.cm.basic.file.FileServiceLocalDiskRaw;
import com.dorvavia.service.cm.standard.file.StdFileInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Properties;

/**
 * File Service Instance Implementation that stores
 * content type meta data.
 */
public class FileServiceLocalDiskWithMetadata extends FileServiceLocalDiskRaw {

	private static final String MIME_TYPE_PROPERTY_NAME = "mimeType";
	private static final String METADATA_FILE_EXTENSION = ".metadata";

	public FileServiceLocalDiskWithMetadata(File storageDirectory, FilenameEncoding filenameEncoding) {
		super(storageDirectory, filenameEncoding);
	}

	public FileServiceLocalDiskWithMetadata(File storageDirectory) {
		super(storageDirectory);
	}

	@Override
	protected FileInfo getFileInfo(URI uri) throws IOException {
		String metaDataFilePath = getFilePath(uri) + METADATA_FILE_EXTENSION;

		InputStream inputStream = readFile(metaDataFilePath);

		Properties metadata = new Properties();

		try {
			metadata.load(inputStream);
		} finally {
			StreamUtil.close(inputStream);
		}

		FileInfo fileInfo = super.getFileInfo(uri);

		// The name is always null, and a sidecar with no mimeType key gives a null mime type.
		return new StdFileInfo(fileInfo.getURI(), metadata.getProperty(MIME_TYPE_PROPERTY_NAME), fileInfo.getLength(), null, // name
				fileInfo.getCreationTime(),
				fileInfo.getModifiedTime(), fileInfo.getAccessTime());
	}

	/**
	 * Return output stream to write to, file is not necessarily ready
	 * until fileOutputStream has been closed
	 */
	@Override
	protected OutputStream writeFile(String path) throws IOException {
		// Content writes pass true here, while the sidecar write in fileSaved passes false.
		return writeFile(path, true);
	}

	@Override
	protected void fileSaved(URI uri, String mimeType) throws IOException {
		String metaDataFilePath = getFilePath(uri) + METADATA_FILE_EXTENSION;

		OutputStream outputStream = writeFile(metaDataFilePath, false);

		try {
			Properties metadata = new Properties();

			metadata.put(MIME_TYPE_PROPERTY_NAME, mimeType);

			// Properties.store with a null comment still writes a timestamp comment line before
			// the mimeType entry.
			metadata.store(outputStream, null);
		} finally {
			StreamUtil.close(outputStream);
		}
	}

	/**
	 * The result is true only when both deletions report success.
	 */
	public boolean deleteFile(URI uri) throws IOException {
		// The metadata file is deleted first; the file itself only if that succeeded.
		return super.deleteFile(URI.create(getFilePath(uri) + METADATA_FILE_EXTENSION), false)
				&& super.deleteFile(uri, true);
	}
}
