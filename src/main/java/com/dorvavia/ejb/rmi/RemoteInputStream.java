package com.dorvavia.ejb.rmi;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Provides remote access to an InputStream.
 */
public interface RemoteInputStream extends Remote {
    /**
     * Read up to <code>maxlen</code> bytes from the stream. Less than
     * <code>maxlen</code> bytes may be returned, empty array isn't allowed.
     * Null is returned for EOF.
     */
    public byte[] read(int maxlen)
        throws RemoteException, IOException;

    /**
     * Skips <code>n</code> bytes.
     */
    public long skip(long n)
        throws RemoteException, IOException;
    
    /**
     * Returns number of available bytes.
     */
    public int available()
        throws RemoteException, IOException;
    
    /**
     * Closes the stream.
     * This method is idempotent.
     */
    public void close()
        throws RemoteException, IOException;
}
