package com.dorvavia.rmi;

import com.dorvavia.ejb.rmi.AtomicFileOutputStream;
import com.dorvavia.ejb.rmi.RemoteOutputStream;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.io.OutputStream;
import java.rmi.RemoteException;

import javax.rmi.PortableRemoteObject;

/**
 * A RemoteOutputStream that writes both to a remote stream and, optionally,
 * to a local copy - e.g. a local cache of a remote resource.
 * <p>
 * Note that closing an outputStream does not abort a file that was only
 * partially written.
 */
@PublicApi
public class RemoteOutputWrapper implements RemoteOutputStream {
	protected RemoteOutputStream remoteOut;
	protected OutputStream localCopy;
	private boolean doExport;

	public RemoteOutputWrapper(RemoteOutputStream remoteOut,
			OutputStream localCopy) throws RemoteException {
		this.remoteOut = remoteOut;
		this.localCopy = localCopy;
		this.doExport = true;
		// Exported at construction so remote callers can reach it; close unexports it once.
		PortableRemoteObject.exportObject(this);
	}

	@Override
	public void write(byte[] data) throws RemoteException, IOException {
		write(data, 0, data.length);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException,
			RemoteException {
		// Writes go to the remote stream first; if that throws, the local copy does not get these
		// bytes.
		if (remoteOut != null)
			remoteOut.write(b, off, len);
		if (localCopy != null)
			localCopy.write(b, off, len);
	}

	@Override
	public void flush() throws RemoteException, IOException {
		if (remoteOut != null)
			remoteOut.flush();
		if (localCopy != null)
			localCopy.flush();
	}

	@Override
	public void close() throws RemoteException, IOException {
		// The remote stream is closed and dropped here. After close, writes and flushes do
		// nothing.
		if (remoteOut != null) {
			remoteOut.close();
			this.remoteOut = null;
		}
		if (localCopy != null) {
			localCopy.close();
			this.localCopy = null;
		}
		if (doExport) {
			PortableRemoteObject.unexportObject(this);
			doExport = false;
		}
	}

	/**
	 * Drop the local stream without finishing it - not committing it to
	 * becoming a finished file.
	 * 
	 * @throws IOException
	 */
	public void abortLocal() throws IOException {
		// Only an AtomicFileOutputStream is aborted; any other local stream is dropped without
		// being closed. After this, close leaves the local stream alone.
		if (localCopy instanceof AtomicFileOutputStream) {
			((AtomicFileOutputStream) localCopy).abort();
		}
		localCopy = null;
	}
}
