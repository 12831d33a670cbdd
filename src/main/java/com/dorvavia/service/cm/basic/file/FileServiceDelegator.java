package com.dorvavia.service.cm.basic.file;

import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.file.FileService;

/**
 * A delegator finds a suitable {@link FileService} instance given 
 * (parts of) a file uri.
 */
public interface FileServiceDelegator {
   /**
    * Delegate the specified uri to a suitable FileService instance.
    * 
    * @param uri             a file uri
    * @return                a suitable FileService
    */
   public FileService delegate(String uri) throws CMSServerException;
   
   /**
    * Delegate the elements of a file-uri to a suitable file service
    * instance.
    */
   public FileService delegate(String protocol, String host, String path) throws CMSServerException;
   
}
