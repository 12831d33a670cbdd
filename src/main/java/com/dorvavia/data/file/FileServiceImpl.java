package com.dorvavia.data.file;

import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.file.FileInfo;
import com.dorvavia.service.cm.basic.file.FileFoundException;
import com.dorvavia.service.cm.standard.StdCMSubject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.UUID;

/**
 * File service implementation that stores the files on local disk in
 * a directory given by an external storage directory constructor parameter.
 *
 * The {uid} is sharded out onto subdirectories.
 *
 * The URI scheme used internally is "void".
 *
 */
public class FileServiceImpl implements FileService {

    private static final String SCHEME = "void";

    private final FileServiceLocalDiskWithMetadata _diskStorage;

    public FileServiceImpl(File storageDirectory) {
        this._diskStorage = new FileServiceLocalDiskWithMetadata(storageDirectory);
    }

	/* (non-Javadoc)
     * @see com.dorvavia.data.file.FileService#uploadFile(java.lang.String, java.lang.String, java.io.InputStream)
     */
    @Override
    public String uploadFile(String variant, String mimeType, InputStream data) throws IOException {
    	// Null data or a null mime type is rejected before any file is created.
    	if (data == null || mimeType == null) {
    		throw new IllegalArgumentException("data and mimeType may not be null.");
    	}

    	int retries = 0;

    	while(true) {
    		UUID randomUUID = UUID.randomUUID();

    		// A UUID with its dashes removed is 32 hex characters, so it passes validateUidFormat.
    		String path = randomUUID.toString().replace("-", "");

    		try {
    			// The file is stored under the chopped path, but the caller gets back the bare
    			// uid.
    			this._diskStorage.uploadFile(SCHEME, variant, chop(path), data, mimeType, StdCMSubject.NOBODY_CALLER);

    			return path;
    		} catch (CMSServerException e) {
    			// A uid collision, meaning a FileFoundException cause, retries with a new UUID up
    			// to 10 times, for 11 attempts in all. Any other server error fails at once.
    			if (++retries > 10 || !(e.getCause() instanceof FileFoundException)) {
	    			throw new IOException(e);
    			}
    			// else - try again with new uuid
    		} catch (CMSSecurityException e) {
    			throw new IOException(e);
    		}
    	}
    }

    /* (non-Javadoc)
     * @see com.dorvavia.data.file.FileService#getFileInfo(java.lang.String, java.lang.String)
     */
    @Override
    public FileInfo getFileInfo(String variant, String uid) throws IOException {
        // Only the uid is validated; the variant is joined exactly as given.
        String uri = SCHEME + "://" + variant + chop(uid);

    	try {
			return this._diskStorage.getFileInfo(uri, StdCMSubject.NOBODY_CALLER);
		} catch (CMSServerException e) {
			throw new IOException(e);
		} catch (CMSSecurityException e) {
			throw new IOException(e);
		}
    }

    /* (non-Javadoc)
     * @see com.dorvavia.data.file.FileService#getFile(java.lang.String, java.lang.String)
     */
    @Override
    public InputStream getFile(String variant, String uid) throws IOException {
        String uri = SCHEME + "://" + variant + chop(uid);

    	try {
			return this._diskStorage.getFile(uri, StdCMSubject.NOBODY_CALLER);
		} catch (CMSServerException e) {
			throw new IOException(e);
		} catch (CMSSecurityException e) {
			throw new IOException(e);
		}
    }

    /* (non-Javadoc)
     * @see com.dorvavia.data.file.FileService#deleteFile(java.lang.String, java.lang.String)
     */
    @Override
    public void deleteFile(String variant, String uid) throws IOException {
        // An invalid uid throws InvalidUidFormatException before anything is deleted.
        this._diskStorage.deleteFile(URI.create(SCHEME + "://" + variant + chop(uid)), true);
    }

    /**
     * Chops up {path} into subdirectories (2 chars per subdir) and adds it to the end of {path}.
     */
    private String chop(String path) {
    	// Example: "00b0e5dfeb16b5ee2844b0260e79f944" becomes
    	// "/00/b0/e5/df/eb/16/b5/ee/28/44/b0/26/0e/79/f9/44/00b0e5dfeb16b5ee2844b0260e79f944".
    	validateUidFormat(path);

		StringBuilder buf = new StringBuilder("/");
		char[] chars = new char[path.length()];
		path.getChars(0, path.length(), chars, 0);

		for (int i = 0; i < chars.length; i++) {
			// Each pass consumes two chars. This relies on the even length of 32 checked above.
			buf.append(chars[i]).append(chars[++i]).append("/");
		}

		return buf.append(path).toString();
    }

	private void validateUidFormat(String path) {
		// validation against path traversal: the uid must be exactly 32 hex chars
		if (path == null || path.length() != 32) {
			throw new InvalidUidFormatException();
		}
		for (int i = 0; i < path.length(); i++) {
			// Only hex digits of either case pass, so "/", "." and similar characters can never
			// reach the path.
			if ("0123456789abcdefABCDEF".indexOf(path.charAt(i)) < 0) {
				throw new InvalidUidFormatException();
			}
		}
	}
}
