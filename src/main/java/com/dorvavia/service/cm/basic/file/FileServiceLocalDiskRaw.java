package com.dorvavia.service.cm.basic.file;

import com.dorvavia.cm.client.FilenameEncoding;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public class FileServiceLocalDiskRaw extends FileServiceLocalDisk {

	/**
	 * True where the file separator is not '/', so uri paths are converted before use on disk.
	 */
	private static final boolean REPLACE_PATH_SEPARATORS = File.separatorChar != '/';
	
	public FileServiceLocalDiskRaw(File storageDirectory) 
    {
        super(storageDirectory);
    }

	public FileServiceLocalDiskRaw(File storageDirectory, FilenameEncoding filenameEncoding) 
    {
        super(storageDirectory, filenameEncoding);
    }
	
	@Override
	protected String getFilePath(URI uri) {
		String path = encodePath(uri.getPath());

	    String host = uri.getHost();
        String storePath;
	    // The host becomes the first directory, e.g. host "h" and encoded path "/a" give "/h/a".
	    if (host == null)
	    {
	        storePath = path;
	    }
	    else
	    {
	        storePath = host + path;
	    }
	    
	    // A uri without a host can have a relative path; a leading "/" is always added.
	    if (!storePath.startsWith("/"))
	    {
	        storePath = "/" + storePath;
	    }

		return toSystem(storePath);
	}

	protected String toSystem(String uriPath) {
		return REPLACE_PATH_SEPARATORS ?
				uriPath.replace('/', File.separatorChar)
			:	uriPath;
	}

	@Override
	protected synchronized URI createNewURI(String scheme, String host) throws IOException, URISyntaxException
    {
        // Reads the stored counter, writes counter+1 back and uses the value read. Synchronized so
        // two calls on this instance do not read the same counter. A missing id file starts
        // numbering at 0; an id file that can't be read, or a next id that can't be stored, fails
        // the call, so no id is handed out twice.
        int id = 0;  

        DataInputStream dis = null;
        try {
            dis = new DataInputStream( readFile(IDFILE) );
            id = dis.readInt();
        }catch(IOException e){ 
            // Ignore only when there is no id yet
            if (existsFile(IDFILE)) {
                throw e;
            }
        } finally {
        	if(dis != null) {
        		dis.close();
        	}
        }
        
        DataOutputStream dos = null;
        try {
        	dos = new DataOutputStream( writeFile(IDFILE) );
	        dos.writeInt(id+1);
        } catch(IOException e) { 
            // The id is not used when the next id is not stored
            throw e;
        } finally {
        	if(dos != null) {
        		dos.close();
        	}
        }
        
        // The file name repeats the id with ".dat", below the directories from createFilePath.
        String path = "/" + createFilePath(id, "/", 2) + "/" + id + ".dat";
        return new URI( scheme, host, path, null);
    }
}
