package com.dorvavia.ejb.rmi;

import java.io.IOException;
import java.io.OutputStream;
import java.rmi.RemoteException;

import javax.rmi.PortableRemoteObject;

/**
 * Pass-through RemoteInputStream that tees every chunk read from remoteIn into localCopy.
 */
public class RemoteInputWrapper implements RemoteInputStream {
    protected RemoteInputStream remoteIn;
    protected OutputStream localCopy;
    protected boolean doExport;
    
    /**
     * Constructs and exports a stream reading from remoteIn and copying
     * what is read to localCopy.
     */
    public RemoteInputWrapper(RemoteInputStream remoteIn, OutputStream localCopy)
        throws RemoteException {
        this(remoteIn, localCopy, true);
    }
    
    /**
     * Constructs a stream reading from remoteIn and copying what is read to
     * localCopy, exporting it if <code>doExport</code> is set.
     */
    public RemoteInputWrapper(RemoteInputStream remoteIn,
                              OutputStream localCopy,
                              boolean doExport)
        throws RemoteException {
        // Neither argument is checked for null here.
        this.remoteIn = remoteIn;
        this.localCopy = localCopy;
        this.doExport = doExport;
        if (doExport) {
            PortableRemoteObject.exportObject(this);
        }
    }

    /**
     * Read up to <code>maxlen</code> bytes from the stream. Less than
     * <code>maxlen</code> bytes may be returned, empty array isn't allowed.
     * Null is returned for EOF.
     */
    public byte[] read(int maxlen)
        throws RemoteException, IOException {
        if (maxlen < 0) {
            throw new IllegalArgumentException("negative maxlen");
        }
        if (remoteIn == null) {
            throw new IOException("Stream already closed");
        }
        byte[] buffer = remoteIn.read(maxlen);
        // Each chunk is written locally before it is returned, so localCopy holds exactly the
        // bytes the caller received. EOF (null) writes nothing.
        if (buffer != null) {
            localCopy.write(buffer, 0, buffer.length);
        }
        return buffer;
    }

    /**
     * Skips <code>n</code> bytes.
     */
    public long skip(long n)
        throws RemoteException, IOException {
        // Skipped bytes are not copied to localCopy, so the local copy then differs from the
        // remote stream.
        return (remoteIn != null) ? remoteIn.skip(n) : 0;
    }

    public int available()
        throws RemoteException, IOException {
        return (remoteIn != null) ? remoteIn.available() : 0;
    }
    
    /**
     * Closes the stream.
     * This method is idempotent.
     */
    public void close()
        throws RemoteException, IOException {
        // Cleared first so read fails from now on, even if closing localCopy throws.
        remoteIn = null;
        if (localCopy != null) {
            // For an AtomicFileOutputStream this close is what commits the file under its final
            // name.
            localCopy.close();
            localCopy = null;
        }
        if (doExport) {
            PortableRemoteObject.unexportObject(this);
            doExport = false;
        }        
    }
    
    /**
     * Abort writing to local file; delete local copy.
     */
    public void abortLocal()
        throws IOException {
        // Only an AtomicFileOutputStream is aborted and its temp file removed. Any other stream is
        // dropped without being closed.
        if (localCopy instanceof AtomicFileOutputStream) {
            ((AtomicFileOutputStream)localCopy).abort();
        }
        // With localCopy null, a later close leaves the local side untouched.
        localCopy = null;
    }
}
