/*
 * Accepts every upload and keeps nothing. Reads report no file and removals report not found. An
 * upload drains its stream only to measure it, then returns file info whose URI is built from
 * scheme, host and path and whose three times are all the moment of upload.
 */
package com.dorvavia.service.cm.basic.file;

import com.dorvavia.service.cm.api.CMSNotFoundException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.file.FileInfo;
import com.dorvavia.service.cm.api.file.FileService;
import com.dorvavia.service.cm.standard.file.StdFileInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

public class FileServiceDevNull implements FileService
{

    public InputStream getFile(String uri, CMSubject subject) {
        return null;
    }

    public FileInfo getFileInfo(String uri, CMSubject subject) {
        return null;
    }

    public FileInfo[] getFileInfos(String[] uri, CMSubject subject) {
        // The result has one null slot for each requested URI.
        return new FileInfo[uri.length];
    }

    public FileInfo removeFile(String uri, CMSubject subject) throws CMSNotFoundException {
        throw new CMSNotFoundException(40406, "DevNull service has no files");
    }

    public FileInfo uploadFile(String scheme, String host, String path,
                InputStream data, String mimeType, CMSubject subject)
        throws IOException
    {
        long size = 0;
        // Reads one byte at a time until end of stream, so a 3-byte stream gives size 3; the data
        // itself is dropped.
        while(data.read() != -1)
            ++size;
        long time = System.currentTimeMillis();
        try{
            return new StdFileInfo( new URI(scheme,host,path,null).toString(), mimeType,
                                    size, null, time, time, time );
        } catch (URISyntaxException e) {
            throw new CMSServerException( 50000, "Invalid uri syntax "+scheme+":"+host+"/"+path );
        }
    }
}
