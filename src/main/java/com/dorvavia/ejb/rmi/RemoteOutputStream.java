package com.dorvavia.ejb.rmi;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Provides remote access to an OutputStream on the server side.
 */
public interface RemoteOutputStream extends Remote {
    /** Same as write(b, 0, b.length). This is for convenience since the
     * default definition is too inefficient (byte by byte).
     * @see java.io.OutputStream
     */
    public void write(byte[] data)
        throws RemoteException, IOException;
        
    /** Same as write(b, off, len).
     * @see java.io.OutputStream
     */
    public void write(byte[] data, int offset, int len)
        throws RemoteException, IOException;

    /**
     * Flush the output.
     * @see java.io.OutputStream
     */
    public void flush()
        throws RemoteException, IOException;
    
    /**
     * Close the stream.
     * This method is idempotent.
     * @see java.io.OutputStream
     */
    public void close()
        throws RemoteException, IOException;
}
