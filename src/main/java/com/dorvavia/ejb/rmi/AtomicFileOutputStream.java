package com.dorvavia.ejb.rmi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Logger;

/**
 * An output stream for creating (writing new) files. When stream is successfully closed the 
 * file is atomically created (or overwriting any existing file with the same name). If the stream
 * fails (and is not closed) the file is not created.
 * 
 * A temporary file is first constructed. When closing the stream the file is renamed.
 * Renaming should be atomic depending on file system.
 */ 
public class AtomicFileOutputStream extends FileOutputStream 
{
    protected static final String CLASS = AtomicFileOutputStream.class.getName();
    protected static Logger logger = Logger.getLogger(CLASS);
    private File realFile;
    private File tmpFile;
 
    public static AtomicFileOutputStream createStream(File file)
        throws IOException {
        String tmpName = file.getName();
        // File.createTempFile rejects prefixes shorter than three characters, so "a" becomes
        // "__a".
        if (tmpName.length() < 3) { // min 3 chars filename prefix, see File.createTempFile.
            tmpName = "__" + tmpName;
        }
        // The temp file is created next to the target so the later rename stays within one
        // directory.
        File tmpFile = File.createTempFile(tmpName, ".tmp", file.getAbsoluteFile().getParentFile());
        return new AtomicFileOutputStream(file, tmpFile);
    }

    protected AtomicFileOutputStream(File realFile, File tmpFile)
        throws IOException 
    {
        super(tmpFile);
        this.realFile = realFile;
        this.tmpFile = tmpFile;
    }
    
    public void close() throws IOException {

        if (realFile == null || tmpFile == null) {
            return;                         // aborted or already closed
        }
        // Closing first flushes all bytes and releases the handle, so the rename sees the complete
        // file.
        super.close();

        if (!tmpFile.renameTo(realFile)) {
            // Some systems can't rename over an existing file; delete it and retry
            if (!realFile.delete() || !tmpFile.renameTo(realFile)) {
                tmpFile.delete(); // try to cleanup
                throw new IOException("Failed renaming " + tmpFile +
                                    " to " + realFile);
            }
        }
        // Clearing both fields makes a later close or abort return at once, and stops finalize
        // from deleting anything.
        tmpFile = null;
        realFile = null;
    }
    
    /**
     * Close and delete file if exists.
     * This method is idempotent.
     */
    public void abort() throws IOException {
        if (realFile == null || tmpFile == null) {
            return;                         // already closed or aborted
        }
        // The stream must be closed before delete, or the open handle can keep the temp file from
        // being removed.
        super.close();
        tmpFile.delete();
        tmpFile = null;
        realFile = null;
    }

    /**
     * Delete file if exists, hopefully aborted or closed, as this method can 
     * not close stream. 
     * This method is idempotent.
     */
    protected void finalize() throws IOException {
        super.finalize();
        
        // Only a stream never closed or aborted still has tmpFile set. The handle itself is left
        // for FileOutputStream to release.
        if (tmpFile != null) {
            tmpFile.delete();
            tmpFile = null;
            realFile = null;
        }
    }
}
