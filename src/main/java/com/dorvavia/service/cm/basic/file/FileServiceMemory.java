/*
 * Keeps files in a HashMap from URI to a two-slot array that holds the FileInfo and the bytes. It
 * tracks the total stored bytes as files are saved, replaced and deleted. Writers get a
 * FileServiceMemoryOutputStream that calls save on close, and new URIs come from a per-instance
 * counter.
 */
package com.dorvavia.service.cm.basic.file;

import com.dorvavia.service.cm.api.file.FileInfo;
import com.dorvavia.service.cm.standard.file.StdFileInfo;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;

public class FileServiceMemory extends FileServiceAbstract
{
    /**
     * Slot 0 holds the FileInfo, and slot 1 holds the byte array.
     */
    protected HashMap<URI, Object[]> fileMap;
    protected long fileByteSize;
	private int fileIdCounter = 0; 
    
    public FileServiceMemory()
    {
        fileMap = new HashMap<URI, Object[]>();
    }

    public long getByteSize()
    {
        // Adds an estimated 60 bytes per entry to the content bytes: two files of 100 and 50 bytes
        // give 150 + 120 = 270.
        return  fileByteSize + fileMap.size() * 60;
    }

    public FileInfo save( URI uri, byte[] b )
    {
        long length = b.length;
        long creationTime = System.currentTimeMillis();
        long modifiedTime = creationTime;
        long accessTime = -1;

        FileInfo fi = new StdFileInfo(uri.toString(), null, length, null, 
                                      creationTime, modifiedTime, accessTime );
        Object[] arr = fileMap.get(uri);
        // On replacement, the old content's length is subtracted first so that fileByteSize counts
        // each URI once.
        if(arr != null)
            fileByteSize -= ((byte[])arr[1]).length;
        fileMap.put(uri, new Object[]{fi, b} );
        fileByteSize += b.length;
        return fi;
    }

    public byte[] load( URI uri )
    {
        Object[] arr = fileMap.get( uri );
        if(arr == null)
            return null;
        
        return (byte[]) arr[1];
    }

    public FileInfo loadInfo( URI uri )
    {
        Object[] arr = fileMap.get( uri );
        if(arr == null)
            return null;
        return (FileInfo) arr[0];
    }

    public String[] listFiles()
    {
        // The order follows HashMap iteration and is unspecified.
        String[] names = new String[fileMap.size()];
        int i = 0;
        for (URI uri : fileMap.keySet())
            names[i++] = uri.toString();
        return names;
    }

    protected FileInfo getFileInfo(URI uri)
    {
        return loadInfo(uri);
    }

    public void touchFile(URI uri, long t)
    {
        Object arr[] = fileMap.get( uri );
        FileInfo fi = (FileInfo) arr[0];
        // Replaces only the info, with the new modification time; the content stays and the MIME
        // type is left null.
        arr[0] = new StdFileInfo( fi.getURI(), null, fi.getLength(), fi.getChecksum(), 
                                  fi.getCreationTime(), t, fi.getAccessTime() );
    }

    public InputStream readFile(URI uri) throws IOException
    {
        byte[] b = load( uri );
        // A missing file is reported here as FileNotFoundException rather than as a null return.
        if(b == null)
            throw new FileNotFoundException( "no such file" );
        return new ByteArrayInputStream(b);
    }

	public OutputStream writeFile(URI uri) throws IOException {
		return new FileServiceMemoryOutputStream(this, uri);
	}

    public boolean deleteFile(URI uri, boolean removeEmptyParents)
    {
        Object[] arr = fileMap.get( uri );
        if(arr != null)
        {
            fileByteSize -= ((byte[])arr[1]).length;
            fileMap.remove(uri);
            return true;
        }
        return false;
    }

    public boolean existsFile(URI uri) 
    {
        return loadInfo( uri ) != null;
    }

    @Override
    protected synchronized URI createNewURI(String scheme, String host) throws IOException, URISyntaxException
    {
        // Paths run "/0", "/1" and so on for each instance; the method is synchronized so
        // concurrent calls get distinct numbers.
        return new URI(scheme, host, "/" + String.valueOf(fileIdCounter++), null);
    }
}
