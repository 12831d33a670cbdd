package com.dorvavia.ejb.rmi;

import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;

import javax.rmi.PortableRemoteObject;

/**
 * Provides remote access to an InputStream.
 */
public class RemoteInputStreamImpl implements RemoteInputStream {
    private InputStream inputStream;
    private byte[] copyBuf;
    /**
     * Doubles as the "currently exported" flag: close clears it and export sets it.
     */
    private boolean doExport;

    /**
     * Constructs and exports the stream.
     */
    public RemoteInputStreamImpl(InputStream inputStream)
        throws RemoteException {
        this(inputStream, true);
    }

    /**
     * Constructs, exporting the stream if <code>doExport</code> is set.
     */
    public RemoteInputStreamImpl(InputStream inputStream, boolean doExport)
        throws RemoteException {
        if (inputStream == null) {
            throw new IllegalArgumentException("null inputStream");
        }
        this.inputStream = inputStream;
        this.doExport = doExport;
        if (doExport) {
            PortableRemoteObject.exportObject(this);
        }
    }

    protected byte[] getCopyBuf(int maxlen) {
        // The buffer is reused while callers keep asking for the same size. A different maxlen
        // allocates a fresh one.
        if (copyBuf == null || copyBuf.length != maxlen) {
            copyBuf = new byte[maxlen];
        }
        return copyBuf;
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
        if (inputStream == null) {
            throw new IOException("Stream already closed");
        }
        byte[] buffer = getCopyBuf(maxlen);
        int len = inputStream.read(buffer);
        // A negative count from InputStream.read means EOF and is reported as null.
        if (len < 0) {
            buffer = null;
        } else if (len < maxlen) {
            byte[] buffer2 = new byte[len];
            System.arraycopy(buffer, 0, buffer2, 0, len);
            buffer = buffer2;
        }
        return buffer;
    }

    /**
     * Skips <code>n</code> bytes.
     */
    public long skip(long n)
        throws RemoteException, IOException {
        // After close this returns 0 instead of throwing, unlike read.
        return (inputStream != null) ? inputStream.skip(n) : 0;
    }

    public int available()
        throws RemoteException, IOException {
        return (inputStream != null) ? inputStream.available() : 0;
    }
    
    /**
     * Closes the stream.
     * This method is idempotent.
     */
    public void close()
        throws RemoteException, IOException {
        // Unexports before dropping the stream so no remote call can arrive after close.
        if (doExport) {
            PortableRemoteObject.unexportObject(this);
            doExport = false;
        }
        // The wrapped InputStream is only dereferenced, not closed. Whoever supplied it must close
        // it.
        inputStream = null;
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
