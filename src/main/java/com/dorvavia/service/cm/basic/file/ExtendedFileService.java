package com.dorvavia.service.cm.basic.file;

import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.file.FileInfo;
import com.dorvavia.service.cm.api.file.FileService;

/**
 * Internal interface for printing and digging out information
 */
public interface ExtendedFileService extends FileService {
    /**
     * Touches the cached file to trick LRU algorithm. Useful for management task, not intended to be actively used by
     * java code.
     * 
     * @param uri uri to file to touch
     * @param caller which Subject the call is made on behalf of
     * @throws CMSServerException
     *             - if an error occurred on the server side of the CMS system.
     * @throws CMSSecurityException
     *             - if the caller does not have sufficient rights.
     */
    public FileInfo touchFile(String uri, CMSubject caller)
            throws CMSServerException, CMSSecurityException;
}
