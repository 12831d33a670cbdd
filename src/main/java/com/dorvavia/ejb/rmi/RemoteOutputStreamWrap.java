package com.dorvavia.ejb.rmi;

import java.io.IOException;
import java.io.OutputStream;
import java.rmi.RemoteException;

/**
 * Client side stream wrapping a RemoteOutputStream. Not buffered.
 */
public class RemoteOutputStreamWrap extends OutputStream {
    /**
     * Inherited write(byte[]) delegates to write(data, 0, len), so each array costs one remote
     * call.
     */
    private RemoteOutputStream remoteOut;
    
    public RemoteOutputStreamWrap(RemoteOutputStream remoteOut) {
        this.remoteOut = remoteOut;
    }
    
    /** Adds exception conversion on top of <code>write(data, offset, len)</code>.
     * @see java.io.OutputStream
     */
    public void write(byte[] data, int offset, int len)
        throws IOException {
        try {
            remoteOut.write(data, offset, len);
        } catch (RemoteException e) {
            // Only the message survives; the RemoteException is not attached as cause.
            throw new IOException(e.getMessage());
        }
    }

    /** Writes one byte to the stream.
     * @see java.io.OutputStream
     */
    public void write(int b)
        throws IOException {
        // Costs a full remote round trip per byte. Wrap in a BufferedOutputStream for byte-wise
        // writers.
        write(new byte[] { (byte)b }, 0, 1);
    }

    /** Adds exception conversion on top of <code>flush()</code>.
     * @see java.io.OutputStream
     */
    public void flush()
        throws IOException {
        try {
            remoteOut.flush();
        } catch (RemoteException e) {
            throw new IOException(e.getMessage());
        }
    }
    
    /** Adds exception conversion on top of <code>close()</code>.
     * @see java.io.OutputStream
     */
    public void close()
        throws IOException {
        try {
            remoteOut.close();
        } catch (RemoteException e) {
            throw new IOException(e.getMessage());
        }
    }
}
