/*
 * Guards a base directory against a second index server by locking the file indexserver.mon inside
 * it. tryLock opens a read-write channel and takes the lock through FileUtil; releaseLock hands
 * the lock back and closes the channel. The calls must come in that order on the same instance.
 */
package com.dorvavia.cm.search.index;

import com.dorvavia.common.io.FileUtil;
import com.dorvavia.common.logging.LogUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helper class to make sure the data directory can't be locked by two index
 * servers at the same time.
 */
public class IndexServerLocker 
{
	private final static Logger LOG = LogUtil.getLog();
	
	private static final String INDEX_SERVER_LOCK_FILE_NAME = "indexserver.mon";
    private final File _file;
    private FileChannel _fileChannel;
    private FileLock _fileLock;

	public IndexServerLocker(File basePath)
    {
        _file =  new File(basePath, INDEX_SERVER_LOCK_FILE_NAME);
    }

	public void tryLock() throws IOException 
	{
		FileChannel newChannel = null;
		
		try
		{
			// Opening in rw mode creates the lock file when it does not yet exist.
			newChannel = new RandomAccessFile(_file, "rw").getChannel();
			_fileLock = FileUtil.tryLock(_file, newChannel); 
			// The channel is kept only after the lock is obtained; on failure it is closed below
			// and the exception rethrown to the caller.
			_fileChannel = newChannel; 
		}
		catch (IOException ioe)
		{
			LOG.log(Level.SEVERE, "Could not lock file: " + _file + ". The Index Server is possibly already running.", ioe);
			if (newChannel != null)
				try{ newChannel.close(); } catch (IOException e){ LOG.log(Level.WARNING, "Failed to close channel", e); }
			throw ioe;
		}
	}

	public void releaseLock() throws IOException 
	{
		// Requires an earlier successful tryLock; before that, _fileChannel is still null.
		FileUtil.releaseLock(_file, _fileLock);
        _fileChannel.close();
        _fileChannel = null;
	}
}
