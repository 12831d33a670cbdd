/*
 * Buffers written bytes in memory and, on close, hands a copy to FileServiceMemory.save under the
 * URI given at construction. getFileInfo returns the saved info, or null before close.
 */
package com.dorvavia.service.cm.basic.file;

import com.dorvavia.service.cm.api.file.FileInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;

public class FileServiceMemoryOutputStream extends ByteArrayOutputStream
{
    protected URI uri;
    protected FileInfo fileInfo;
    protected FileServiceMemory fsm;

    public FileServiceMemoryOutputStream(FileServiceMemory fsm, URI uri)
    {
        this.uri = uri;
        this.fsm = fsm;
    }

    public void close() throws IOException
    {
        try{
            byte[] b = toByteArray();
            fileInfo = fsm.save( uri, b ) ;
        }catch(Exception e){
            // Any failure in save is rethrown as an IOException with its message appended.
            throw new IOException("FileService exception"+e.getMessage());
        }
    }

    public FileInfo getFileInfo()
    {
        return fileInfo;
    }
}
