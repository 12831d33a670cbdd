/*
 * Buffers all written bytes in memory and, on close, sends the whole buffer to the file service as
 * one upload for the scheme, host and path given at construction. The file info the service
 * returns is kept for later lookup.
 */
package com.dorvavia.service.cm.basic.file;

import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.file.FileInfo;
import com.dorvavia.service.cm.api.file.FileService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class FileServiceUploadOutputStream extends ByteArrayOutputStream {
  protected FileService fileService;
  protected String path;
  protected String host;
  protected String scheme;
  protected CMSubject caller;
  protected FileInfo fileInfo;

  public FileServiceUploadOutputStream(FileService fileService,
      String scheme, String host, String path, CMSubject caller) {
    this.fileService = fileService;
    this.path = path;
    this.host = host;
    this.scheme = scheme;
    this.caller = caller;
  }

  /**
   * The upload happens only here, so getFileInfo returns null until close has completed. Any
   * exception from the service is rethrown as an IOException that carries its message.
   */
  public void close() throws IOException {
    ByteArrayInputStream bais = new ByteArrayInputStream(toByteArray());
    try {
      fileInfo = fileService.uploadFile(scheme, host, path, bais, null, caller);
    } catch (Exception e) {
      throw new IOException("FileService exception" + e.getMessage());
    }
  }

  public FileInfo getFileInfo() {
    return fileInfo;
  }
}
