/*
 * Wraps another FileService and serializes calls that target the same URI. Each of getFile,
 * getFileInfo and removeFile, as well as uploads with a path, takes a lock object from a
 * weak-reference pool keyed by the URI string and holds it for the delegated call. Calls on
 * different URIs run in parallel, and getFileInfos is passed through without locking.
 */
package com.dorvavia.service.cm.basic.file;

import com.dorvavia.common.collections.WeakReferencePool;
import com.dorvavia.service.cm.api.CMSConflictException;
import com.dorvavia.service.cm.api.CMSNotFoundException;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.file.FileInfo;
import com.dorvavia.service.cm.api.file.FileService;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

public class FileServiceSynchronized implements FileService {
	private final FileService _fileService;
	private final WeakReferencePool<Object> _uriLocks = new WeakReferencePool<Object>();
	
	public FileServiceSynchronized(FileService fileService) {
		_fileService = fileService;
	}
	
	public InputStream getFile(String uri, CMSubject subject) throws CMSServerException,
			CMSSecurityException {
		// The lock key is the URI string exactly as given, with no parsing or normalization.
		Object lock = _uriLocks.get(uri);

		synchronized(lock) {
			return _fileService.getFile(uri, subject);
		}		
	}
	
	public FileInfo getFileInfo(String uri, CMSubject subject) throws CMSServerException,
			CMSSecurityException {
		Object lock = _uriLocks.get(uri);

		synchronized(lock) {
			return _fileService.getFileInfo(uri, subject);
		}
	}
	
	public FileInfo removeFile(String uri, CMSubject subject) throws CMSServerException,
			CMSSecurityException, CMSNotFoundException, CMSConflictException {
		Object lock = _uriLocks.get(uri);

		synchronized(lock) {
			return _fileService.removeFile(uri, subject);
		}
	}
	
	public FileInfo[] getFileInfos(String[] uris, CMSubject subject) throws CMSServerException,
			CMSSecurityException {
		// This call spans several URIs, so no single lock applies.
		return _fileService.getFileInfos(uris, subject);
	}

    /**
     * Uploads without a path are not synchronized, since there is no URI to lock on yet.
     */
    public FileInfo uploadFile(String scheme, String host, String path, InputStream data, String mimeType,
			CMSubject subject) throws CMSServerException, CMSSecurityException,
			CMSConflictException, IOException 
	{
		return path != null ? uploadSynchronized(scheme, host, path, data, mimeType, subject) : _fileService.uploadFile(scheme, host, path, data, mimeType, subject);
	}

	private FileInfo uploadSynchronized(String scheme, String host, String path, InputStream data,
			String mimeType, CMSubject subject) throws CMSServerException,
			CMSSecurityException, CMSConflictException, IOException {
		// The URI is built from its parts and its string form is used as the key, so an upload
		// locks on the same key as a later getFile given that string.
		URI uri = createUri(scheme, host, path);
		Object lock = _uriLocks.get(uri.toString());

		synchronized(lock) {
			return _fileService.uploadFile(scheme, host, path, data, mimeType, subject);
		}
	}

	private URI createUri(String scheme, String host, String path) {
		try 
		{
			return new URI(scheme, host, path, null);
		} catch (URISyntaxException e) 
		{
			// A path that cannot form a URI fails before any lock is taken or any upload starts.
			throw new CMSServerException(50000, "invalid uri", e);
		}
	}

	FileService getWrappedFileService() {
		return _fileService;
	}

}
