/*
 * Extends the raw local-disk mapping with folder support. File info also reports whether the path
 * is a directory. createFolder makes the directory chain for a scheme, host and path and returns
 * its info, and listFolder returns the entry names of a directory.
 */
package com.dorvavia.service.cm.basic.file;

import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.file.FileInfo;
import com.dorvavia.service.cm.standard.file.StdFileInfoExtra;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

public class FileServiceLocalDiskExtra extends FileServiceLocalDiskRaw
{
    public FileServiceLocalDiskExtra(File storageDirectory)
    {
        super(storageDirectory);
    }

    @Override
    protected FileInfo getFileInfo(URI uri)
    {
        File file = getFile(getFilePath(uri));
        long length = file.length();
        long modifiedTime = file.lastModified();
        long creationTime = modifiedTime;
        long accessTime = -1;
        // The trailing flag records file.isDirectory(), which lets callers tell folders from
        // files.
        FileInfo fi = new StdFileInfoExtra(uri.toString(), null, length, null, creationTime, modifiedTime, accessTime, file.isDirectory());
        return fi;

    }

    /*
     * Creates a folder.
     */
    public FileInfo createFolder(String scheme, String host, String path, CMSubject subject) throws CMSServerException, CMSSecurityException
    {
        URI uriProper;
        try
        {
            uriProper = makeURI(scheme, host, path);
        } 
        catch (URISyntaxException e)
        {
            throw new CMSServerException(50000, "invalid uri", e);
        }
        File file = getFile(getFilePath(uriProper));
        if (!file.exists())
        {
            // mkdirs also creates missing parents. Its result is not checked, so the returned info
            // reflects whatever exists afterwards.
            file.mkdirs();
        }
        return getFileInfo(uriProper.toString(), subject);
    }

    public String[] listFolder(String uri, CMSubject subject) throws CMSServerException, CMSSecurityException
    {
        URI uriProper;
        try
        {
            uriProper = new URI(uri);
        }
        catch (URISyntaxException e)
        {
            throw new CMSServerException( 50000, "invalid uri", e );
        }
        File dir = getFile(getFilePath(uriProper));
        if (dir.exists())
        {
            // Returns names only, relative to the folder; java.io.File.list returns null when the
            // path is not a directory.
            return dir.list();
        } 
        else
        {
            return null;
        }
    }
}
