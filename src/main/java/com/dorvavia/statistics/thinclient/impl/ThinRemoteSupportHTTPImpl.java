/*
 * Fetches statistics from a server over HTTP by appending an op query to a base URL and decoding
 * the binary response with a DataInputStream. Each response starts with a protocol int and a
 * result int; only protocol 1 with result 1 is decoded, and every other case returns null. On an
 * IOException the method logs according to verbose, closes the stream and rethrows the exception.
 * Contexts are created locally without a request; messaging, ping and latest-selection lookups are
 * not supported.
 */
package com.dorvavia.statistics.thinclient.impl;

import com.dorvavia.statistics.message.logging.LogMsg;
import com.dorvavia.statistics.thinclient.ThinAnalyzerContext;
import com.dorvavia.statistics.thinclient.ThinManager;
import com.dorvavia.statistics.thinclient.ThinTimeBinGroup;
import com.dorvavia.statistics.time.TimeMultiSelection;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.Vector;

public class ThinRemoteSupportHTTPImpl implements ThinRemoteSupport {

	protected String remoteUrlStr;
	/**
	 * Base URL that every request path is appended to; the constructor sets it equal to
	 * remoteUrlStr.
	 */
	protected String serverUrl;
	/**
	 * 0 stays silent, any value above 0 prints error messages to stderr, and 10 or more prints
	 * stack traces.
	 */
	protected int verbose = 0;

	public ThinRemoteSupportHTTPImpl(String remoteUrlStr) {
		this.remoteUrlStr = remoteUrlStr;
		this.serverUrl = remoteUrlStr;
	}
	
	public ThinAnalyzerContext getThinAnalyzerContext(ThinManager manager,
			String analyzerName, int maxGroups) throws Exception {
		// No request is made; the cast fails with ClassCastException for any manager other than
		// ThinManagerImpl.
		ThinAnalyzerContextImpl context = new ThinAnalyzerContextImpl((ThinManagerImpl)manager, analyzerName, maxGroups);
		return context;
	}

	
	protected DataInputStream getServerDataStream(String path) throws IOException {
		// The path is concatenated as given, so query values go into the URL exactly as passed.
		URL url = new URL(this.serverUrl + path);
		URLConnection conn = url.openConnection();
		
		conn.connect();
		return new DataInputStream(conn.getInputStream());
	}
	
	public TimeMultiSelection getAvailableTimeBinGroups(String analyzerName,
			TimeResolution timeResolution) throws Exception {
		DataInputStream dis = null;
		try {
			dis = this.getServerDataStream("?op=available&analyzer="+analyzerName+"&timeres="+timeResolution.getResolutionName());
			if (dis == null)
				return null;
	    	
			int protocol = dis.readInt();
	    	
			if (protocol == 1) {
				int res = dis.readInt();
				if (res == 1) {
					TimeMultiSelection tms = TimeMultiSelection.create(dis, timeResolution.getCalendar());
					dis.close();
					return tms;
				}
				
				// error case
				try {
					// On a non-success result the server may follow with a UTF error message; a
					// stream that ends here instead is tolerated.
					String errMsg = dis.readUTF();
					if (this.verbose > 0)
						System.err.println(errMsg);
				} catch (EOFException ee) {
					// ignore
				}
	    	}
		
			dis.close();
		} catch (IOException e) {
			if (this.verbose >= 10)
				e.printStackTrace();
			else 
			if (this.verbose > 0)
				System.err.println(e.getMessage());
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException ee) {
					// ignore
				}
			}
			// Only IOException is handled here, and rethrowing it lets callers such as
			// ThinManagerImpl record the message.
			throw e;
		}
		return null;
	}
	
	public ThinTimeBinGroup getThinTimeBinGroup(ThinAnalyzerContext context,
			String[] keyList, TimeSelection selection) throws Exception {
		Hashtable fieldNameMap = new Hashtable();
		ThinTimeBinGroupImpl tbg = null;
		DataInputStream dis = null;
		try {
			// The selection's string form is sent as the timesel parameter.
			dis = this.getServerDataStream("?op=gettimebingroup&analyzer="+context.getName()+"&timesel="+selection);
			
			if (dis == null)
				return null;
	    	
			int protocol = dis.readInt();
	    	
			if (protocol == 1) {
				int res = dis.readInt();
				if (res == 1) {
					// the selection sent back by the server is read but not used
					TimeSelection.create(dis, selection.getCalendar());
					int isClosed = dis.readInt();
					long serverCreateTime = dis.readLong(); 
					
					// A closed flag of 1 marks the group closed, and the server creation time is
					// stored with the group.
					tbg = new ThinTimeBinGroupImpl((ThinAnalyzerContextImpl)context, selection, isClosed == 1, serverCreateTime);
					
					int nofBins = dis.readInt();
					for (int i = 0; i < nofBins; ++i) {
						String key = dis.readUTF();
						int nofFields = dis.readInt();
						ThinTimeBinImpl newTimeBin = new ThinTimeBinImpl();
						for (int f = 0; f < nofFields; ++f) {
							String name = dis.readUTF();
							// Field names go through fieldNameMap, so all bins in one response
							// reuse one String instance per name.
							String storedFieldName = (String)fieldNameMap.get(name);
							if (storedFieldName == null) {
								storedFieldName = name;
								fieldNameMap.put(storedFieldName, storedFieldName);
							}
							String value = dis.readUTF();
							newTimeBin.setField(storedFieldName, value);
						}
						tbg.setThinTimeBin(key, newTimeBin);
					}
				}
			}
			
			dis.close();
		} catch (IOException e) {
			if (this.verbose >= 10)
				e.printStackTrace();
			else 
			if (this.verbose > 0)
				System.err.println(e.getMessage());
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException ee) {
					// ignore
				}
			}
			throw e;
		}
		// Null is returned when the protocol or result is not 1; in that case no error message is
		// read.
		return tbg;
	}

	public String[] listAnalyzers()
			throws Exception {
		DataInputStream dis = null;
		Vector names = new Vector();
		try {
			dis = this.getServerDataStream("?op=listanalyzers");
			
			if (dis == null)
				return null;
	    	
			int protocol = dis.readInt();
	    	
			if (protocol == 1) {
				int res = dis.readInt();
				if (res == 1) {
					// The payload is a count followed by that many UTF names; a count of 0 gives
					// an empty array rather than null.
					int n = dis.readInt();
					for (int i = 0; i < n; ++i) {
						names.addElement(dis.readUTF());
					}
					
					dis.close();
					
					return (String[])names.toArray(new String[0]);
				}
				
				// error case
				try {
					String errMsg = dis.readUTF();
					if (this.verbose > 0)
						System.err.println(errMsg);
				} catch (EOFException ee) {
					// ignore
				}
	    	}
		
			dis.close();
		} catch (IOException e) {
			if (this.verbose >= 10)
				e.printStackTrace();
			else 
			if (this.verbose > 0)
				System.err.println(e.getMessage());
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException ee) {
					// ignore
				}
			}
			throw e;
		}
		return null;

	}

	public boolean enqueueMessage(LogMsg msg) throws Exception {
		// Log messages cannot be sent through this client; callers get an
		// UnsupportedOperationException.
		throw new UnsupportedOperationException("Not implemented in this client.");
	}
	
	public void ping() throws Exception {
		throw new UnsupportedOperationException("Not implemented in this client.");
	}

	public TimeSelection getLatestNonEmptyTimeSelection(ThinManager thinManager,
			String analyzerName, TimeResolution resolution,
			boolean closedOnly) throws Exception {
		// ThinManagerImpl.getLatestNonEmptyTimeSelection therefore always fails when backed by
		// this implementation.
		throw new RuntimeException("Not supported");
	}

}
