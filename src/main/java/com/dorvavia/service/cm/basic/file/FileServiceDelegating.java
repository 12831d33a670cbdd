/*
 * Routes each FileService call to a service picked per request by a FileServiceDelegator: reads
 * and removals by the full uri, uploads by protocol, host and path. When no service is found,
 * getFile, getFileInfo, removeFile and uploadFile throw CMSServerException with code 50000.
 */
package com.dorvavia.service.cm.basic.file;

import com.dorvavia.service.cm.api.CMSConflictException;
import com.dorvavia.service.cm.api.CMSNotFoundException;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.file.FileInfo;
import com.dorvavia.service.cm.api.file.FileService;

import java.io.IOException;
import java.io.InputStream;

/**
 * A helper to delegate FileService operations to a delegation-strategy.
 */
public class FileServiceDelegating implements FileService {
   /**
    * Can be replaced through setFileServiceDelegator; each call reads it anew, so a replacement
    * affects calls made after it.
    */
   protected FileServiceDelegator _delegator;

   public FileServiceDelegating(FileService defaultFileService) {
      // Builds a name-based delegator and registers the default service in it with both keys null.
      this(new FileServiceDelegatorNameBased());
      ((FileServiceDelegatorNameBased) _delegator).set(null, null, defaultFileService);
   }
   
   public FileServiceDelegating(FileServiceDelegator delegator) {
      setFileServiceDelegator(delegator);
   }
   
   public void setFileServiceDelegator(FileServiceDelegator delegator) {
      _delegator = delegator;
   }
   
   public InputStream getFile(String uri, CMSubject subject)
         throws CMSServerException, CMSSecurityException
   {
      FileService fs = _delegator.delegate(uri);
      
      if (fs != null) {
         return fs.getFile(uri, subject);
      }
      
      throw new CMSServerException(50000, "FileServiceDelegating: no FileService for uri " + uri);
   }
   
   public FileInfo getFileInfo(String uri, CMSubject subject)
         throws CMSServerException, CMSSecurityException
   {
      FileService fs = _delegator.delegate(uri);
      
      if (fs != null) {
         return fs.getFileInfo(uri, subject);
      }
      
      throw new CMSServerException(50000, "FileServiceDelegating: no FileService for uri " + uri);
   }
   
   public FileInfo[] getFileInfos(String[] uri, CMSubject subject)
         throws CMSServerException, CMSSecurityException
   {
      FileInfo[] result = new FileInfo[uri.length];
      
      for (int i = 0; i < uri.length; i++) {
         // Each uri is routed on its own, so one batch may span several services.
         FileService fs = _delegator.delegate(uri[i]);

         result[i] = fs.getFileInfo(uri[i], subject);
      }

      return result;
   }
   
   public FileInfo removeFile(String uri, CMSubject subject)
         throws CMSServerException, CMSSecurityException, CMSNotFoundException, CMSConflictException
   {
      FileService fs = _delegator.delegate(uri);
      
      if (fs != null) {
         return fs.removeFile(uri, subject);
      }
      
      throw new CMSServerException(50000, "FileServiceDelegating: no FileService for uri " + uri);
   }
   
   public FileInfo uploadFile(String protocol, String host, String urlpath, InputStream uploadedFile, String mimeType, CMSubject subject)
         throws CMSServerException, CMSSecurityException, CMSConflictException, IOException
   {
      // An upload has no uri yet, so routing uses the protocol, host and path parts.
      FileService fs = _delegator.delegate(protocol, host, urlpath);
      
      if (fs != null) {
         return fs.uploadFile(protocol, host, urlpath, uploadedFile, mimeType, subject);
      }
      
      throw new CMSServerException(50000, "FileServiceDelegating: no FileService for " + protocol + ":" + host);
   }
   
}
