package com.dorvavia.ejb.rmi;

import java.io.IOException;
import java.io.OutputStream;
import java.rmi.RemoteException;

import javax.rmi.PortableRemoteObject;

/**
 * Provides remote access to an OutputStream on the server side.
 */
public class RemoteOutputStreamImpl implements RemoteOutputStream {
    private OutputStream outputStream;
    private boolean doExport;

    /**
     * Constructs and exports the stream.
     */
    public RemoteOutputStreamImpl(OutputStream outputStream)
        throws RemoteException {
        this(outputStream, true);
    }

    /**
     * Constructs, exporting the stream if <code>doExport</code> is set.
     */
    public RemoteOutputStreamImpl(OutputStream outputStream, boolean doExport)
        throws RemoteException {
        // Null is rejected up front so every later null check means "closed".
        if (outputStream == null) {
            throw new IllegalArgumentException("null outputStream");
        }
        this.outputStream = outputStream;
        // Doubles as the "currently exported" flag: close clears it and export sets it.
        this.doExport = doExport;
        if (doExport) {
            PortableRemoteObject.exportObject(this);
        }
    }
    
    /** Same as write(b, 0, b.length). This is for convenience since the
     * default definition is too inefficient (byte by byte).
     * @see java.io.OutputStream
     */
    public void write(byte[] b)
        throws RemoteException, IOException {
        // Writing after close is an error, while flush after close is silently ignored.
        if (outputStream == null) {
            throw new IOException("Stream already closed");
        }
        outputStream.write(b);
    }
        
    /** Same as write(b, off, len).
     * @see java.io.OutputStream
     */
    public void write(byte[] b, int off, int len)
        throws RemoteException, IOException {
        if (outputStream == null) {
            throw new IOException("Stream already closed");
        }
        outputStream.write(b, off, len);
    }

    /**
     * Flush the output.
     * @see java.io.OutputStream
     */
    public void flush()
        throws RemoteException, IOException {
        if (outputStream != null) {
            outputStream.flush();
        }
    }
    
    /**
     * Close the stream.
     * This method is idempotent.
     * @see java.io.OutputStream
     */
    public void close()
        throws RemoteException, IOException {
        // Unexports before dropping the stream so no remote call can arrive after close.
        if (doExport) {
            PortableRemoteObject.unexportObject(this);
            doExport = false;
        }
        // The wrapped OutputStream is only dereferenced, never closed or flushed. Whoever supplied
        // it must close it.
        outputStream = null;
    }

    /**
     * Export remotely if not exported yet.
     */
    public boolean export()
        throws RemoteException {
        // Exports at most once. Returns true only when this call did the export.
        boolean exportNow = !doExport;
        if (exportNow) {
            PortableRemoteObject.exportObject(this);
            doExport = true;
        }
        return exportNow;
    }
}
