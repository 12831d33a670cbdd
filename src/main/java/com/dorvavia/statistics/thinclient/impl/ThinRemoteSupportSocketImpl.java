package com.dorvavia.statistics.thinclient.impl;

import com.dorvavia.statistics.message.logging.LogMsg;
import com.dorvavia.statistics.thinclient.ThinAnalyzerContext;
import com.dorvavia.statistics.thinclient.ThinManager;
import com.dorvavia.statistics.thinclient.ThinTimeBin;
import com.dorvavia.statistics.thinclient.ThinTimeBinGroup;
import com.dorvavia.statistics.time.TimeMultiSelection;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A ThinRemoteSupport implementation that communicates with a server either over
 * HTTP (as HTTP POST) or over a plain socket. Each call sends a Hashtable of parameters;
 * the result is read as DataInputStream.
 */

public class ThinRemoteSupportSocketImpl implements ThinRemoteSupport
{
	/**
	 * Used as both the connect timeout and the read timeout in URL and socket mode alike, so a
	 * server that stalls longer than 60 seconds surfaces as an IOException.
	 */
	private final static int DEFAULT_TIMEOUT = 60000; // 60 sec
	protected String serverUrl;
	protected String host;
	protected int port;
    protected int verbose = 0;

    /**
     * URL mode: host stays null and port -1, and getServerConnection picks this mode because
     * serverUrl is non-null.
     */
    public ThinRemoteSupportSocketImpl(String url) 
    {
        this.serverUrl = url;
        host = null;
        port = -1;
    }

    /**
     * Socket mode: a null serverUrl makes getServerConnection open a plain socket to host and
     * port.
     */
    public ThinRemoteSupportSocketImpl(String host, int port) 
    {
        serverUrl = null;
        this.host = host;
        this.port = port;
    }

    @Override
    public ThinAnalyzerContext getThinAnalyzerContext(ThinManager thinManager, String analyzerName, int maxGroups) throws Exception 
	{
    	ThinAnalyzerContext context = new ThinAnalyzerContextImpl((ThinManagerImpl)thinManager,analyzerName, maxGroups);
    	return context;
	}

    /**
     * Holds the streams of one request. closeAll nulls each field once it has closed, so a second
     * call does nothing.
     */
    class ConnectionWrap {
        // internal wrapper for server connection variables.
        DataInputStream dis;
        DataOutputStream dos;
        Socket currentSocket;
        URLConnection conn;

        /**
         * Close failures are swallowed so that one failing stream does not keep the others open.
         */
        void closeAll() {
            if(dis != null) {
                try { dis.close(); dis = null; } catch(IOException ignore) {}
            }
            if(dos != null) {
                try { dos.close(); dos = null; } catch(IOException ignore) {}
            }
            if(currentSocket != null) {
                try { currentSocket.close(); currentSocket = null; } catch(IOException ignore) {}
            }
        }
    }
    
    
    /**
    * Opens a connection to a server, and at the same time sends a Hashtable of parameters
    * into the connection (as DataOutputStream). The returned wrapper can then be used to read the 
    * returned data through its DataInputStream.
    * The connection is made to the server URL if one is set, otherwise to host and port.
    * @param params A Hashtable of parameters that is sent to the server.
    */
    protected ConnectionWrap getServerConnection(Hashtable params) throws IOException 
    {
        return getServerConnection(params, true);
    }

    /**
     * As getServerConnection(Hashtable), but in URL mode the input stream is opened only if
     * openInput is true; otherwise the caller opens it later through the wrapper's conn.
     */
    private ConnectionWrap getServerConnection(Hashtable params, boolean openInput) throws IOException 
    {
    	URLConnection conn = null;
        ConnectionWrap cw = new ConnectionWrap();
        if(serverUrl != null) {
	        // create connection as URL connection:
            URL url = new URL(serverUrl);
            conn = url.openConnection();
            cw.conn = conn;
            conn.setConnectTimeout(DEFAULT_TIMEOUT);
            conn.setReadTimeout(DEFAULT_TIMEOUT);
            // Must be set before connect() and getOutputStream(), or the URLConnection will not
            // hand out an output stream for the parameters.
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            if (conn instanceof HttpURLConnection) {
                ((HttpURLConnection)conn).setRequestMethod("POST");
            }
            conn.connect();
            cw.dos = new DataOutputStream(conn.getOutputStream());
        } else {
            // create connection as Socket connection:
            cw.currentSocket = new Socket();
            cw.currentSocket.connect(new InetSocketAddress(host, port), DEFAULT_TIMEOUT);
            cw.currentSocket.setSoTimeout(DEFAULT_TIMEOUT);
            cw.dos = new DataOutputStream(cw.currentSocket.getOutputStream());
        }

        // write params to server: 
        writeParams(params, cw.dos);
        // Flush before taking the input stream, or the server may still be waiting for parameters
        // while this side blocks reading until the timeout.
        cw.dos.flush();

        // conn is non-null only in URL mode, so the same test picks the matching input stream.
        if(serverUrl != null) {
            if (openInput) {
                cw.dis = new DataInputStream(conn.getInputStream());
            }
        } else {
            cw.dis = new DataInputStream(cw.currentSocket.getInputStream());
        }
        return cw;
    }

   /**
    * Writes a Hashtable of params to a DataOutputStream. Params are written in order that
    * readParams(DataInputStream) can read them.
    * @param params The params and their values. Values only need to have a toString() method.
    * @param dos The DataOutputStream to write params to.
    * @see #readParams
    */
    public static void writeParams(java.util.Hashtable params, java.io.DataOutputStream dos)
        throws java.io.IOException
    {
        // Wire format: an int count, then that many key/value pairs as modified UTF-8. Each string
        // is limited to 65535 encoded bytes, and longer ones throw UTFDataFormatException.
        dos.writeInt(params.size());

        java.util.Enumeration e = params.keys();
        while(e.hasMoreElements()) {
            // Keys must be Strings or this cast throws. Values are sent as their toString() text,
            // so the reader always gets Strings back.
            String key = (String)e.nextElement();
            String value = params.get(key).toString();
            dos.writeUTF(key);
            dos.writeUTF(value);
        }
    }
  
   /**
    * Reads params written with writeParams(Hashtable,DataOutputStream)
    * @param dis The DataInputStream to read params from.
    * @see #writeParams
    */
    public static java.util.Hashtable readParams(java.io.DataInputStream dis) 
        throws java.io.IOException
    {
        // The count is taken from the stream as is. Zero or a negative count yields an empty
        // table.
        int n = dis.readInt();
        java.util.Hashtable params = new java.util.Hashtable();

        for (int i = 0; i < n; i++) {
            String key = dis.readUTF();
            String value = dis.readUTF();
            // A duplicate key keeps the value read last. The order of keys on the wire does not
            // matter because they land in a Hashtable.
            params.put(key, value);
        }
        return params;
    }

    
   
    /**
    * Locates all time bin groups for a particular analyzer (by name) and
    * at a specified time resolution.
    *
    * @param analyzerName The name of the analyzer whose sub analyzers (time selections) we 
    *   want to list, e.g. "reqtime"
    * @param timeResolution The time resolution for the groups we want to list, e.g. TimeResolution.TIME_HOUR
    */
    @Override
    public TimeMultiSelection getAvailableTimeBinGroups(String analyzerName, TimeResolution timeResolution)
        throws Exception
    {
        ConnectionWrap cw =  null;
       try 
	   {
           Hashtable params = new Hashtable();
            params.put("op", "available");
            params.put("analyzer", analyzerName);
            params.put("timeres", timeResolution.getResolutionName());
           
            
            cw = getServerConnection(params);
            if(cw==null)
            	return null;
            // The reply starts with an int protocol and an int result. Any protocol other than 1
            // ends in a null return.
            int protocol = cw.dis.readInt();
            if (protocol == 1) 
            {
                int result = cw.dis.readInt();
                // Result 1 means selection data follows, and 0 means there are no groups, so an
                // empty selection is returned. Any other value is followed by an optional error
                // text and a null return.
                if (result == 1) 
                {
                    TimeMultiSelection tms = TimeMultiSelection.create(cw.dis, timeResolution.getCalendar());
                    cw.closeAll();
                    return tms;
                } 
                else if (result == 0) 
                {
                    cw.closeAll();
                    return new TimeMultiSelection();
                } 
                else 
                {
                    // The error text is optional. EOF here means the server sent none, and null is
                    // still returned.
                    try 
                    {
                        String errorMsg = cw.dis.readUTF();
                        if (verbose > 0) {
                            System.err.println(errorMsg);
                        }
                    } 
                    catch (EOFException ee) 
                    {
                    }
                }
            }
            cw.closeAll();
            cw = null;
            return null;
        } catch (IOException e) {
            // Verbose 10 or more prints the stack trace, 1 to 9 only the message, and 0 nothing.
            // The connection is closed and the exception rethrown.
            if (verbose >= 10) {
                e.printStackTrace();
            } else if (verbose > 0) {
                System.err.println(e.getMessage());
            }
            if(cw != null) cw.closeAll();
            throw e;
        }
    }

/**
   * Get time selection that is closest to "now", but before now.  If closedOnly is false then this
   * method will also return the time selection currently updated to avoid time selection fetches.
   */ 
    @Override
    public TimeSelection getLatestNonEmptyTimeSelection(ThinManager thinManager,String analyzerName, TimeResolution resolution, boolean closedOnly) throws Exception
    {
        ConnectionWrap cw =  null;
        TimeSelection selection = null;
        try 
		{
            Hashtable params = new Hashtable();
            params.put("op", "getlatestselection");
            params.put("analyzer", analyzerName);
            params.put("timeres", resolution);
            // Sent as the text "true" or "false".
            params.put("closedonly", String.valueOf(closedOnly));
            
            cw = getServerConnection(params);
            // If the protocol or the result is not 1, selection stays null and null is returned.
            // The finally block closes the connection on every path.
            int protocol = cw.dis.readInt();
            if (protocol == 1) 
            {
                int result = cw.dis.readInt();
                if (result == 1) 
                {
                    selection = TimeSelection.create(cw.dis, thinManager.getCalendar());
                } 
                else 
                {
                    try 
                    {
                        String errorMsg = cw.dis.readUTF();
                        if (verbose > 0) {
                            System.err.println(errorMsg);
                        }
                    } 
                    catch (EOFException ee) 
                    {
                    }
                }
            }
        } catch (IOException e) {
            if (verbose >= 10) {
                e.printStackTrace();
            } else if (verbose > 0) {
                System.err.println(e.getMessage());
            }
            throw e;
        }
        finally 
		{
            if(cw != null) cw.closeAll();
        }	
		return selection;
    }

	
    /**
    * Returns a particular time bin group for a specific analyzer and time selection.
    * @param context The context of the parent analyzer, e.g. "reqtime".
    * @param keyList List of keys, e.g. "TOTAL", "1", "1.15120", ..
    * @param selection A TimeSelection specifying the time for the group to retrieve, e.g. hour 2002-11-27 12.
    */
    @Override
    public  ThinTimeBinGroup getThinTimeBinGroup(ThinAnalyzerContext context, String[] keyList, TimeSelection selection)
        throws Exception 
	{
    	// Shared by every bin of this reply so that equal field names share one String instance.
    	// For example, 1000 bins with a field "count" hold a single "count" object.
    	Hashtable fieldNameMap=new Hashtable();
    	ThinTimeBinGroupImpl tbg = null;
        ConnectionWrap cw =  null;
        try 
		{
            Hashtable params = new Hashtable();
            params.put("op", "gettimebingroup");
            params.put("analyzer", context.getName());
            // Non-String parameters such as this selection go over the wire as their toString()
            // text.
            params.put("timesel", selection);
            // This is a request parameter only. The reply header below is still checked against 1.
            params.put("protocol",String.valueOf(2));

            if (keyList != null) 
            {
                for (int i = 0; i < keyList.length; i++) 
                {
                    // Keys are sent as k0, k1, … in array order. A null entry makes Hashtable.put
                    // throw NullPointerException.
                    params.put("k" + i, keyList[i]);
                }
            }
            cw = getServerConnection(params);
            if(cw==null)
            	return null;
            int protocol = cw.dis.readInt();
            // Any protocol or result other than 1 returns null without reading an error text.
            if (protocol == 1) 
            {
                int result = cw.dis.readInt();
                if (result == 1) 
                {
                    // the time selection echoed by the server is read and discarded
                    TimeSelection.create(cw.dis, selection.getCalendar());
                    // 1 means closed, and any other value means open.
                    int isClosed = cw.dis.readInt();
                    // This is the server's clock, kept apart from the local createTime set in the
                    // group constructor.
                    long serverCreateTime = cw.dis.readLong();
                    tbg = new ThinTimeBinGroupImpl((ThinAnalyzerContextImpl) context, selection, (isClosed == 1 ? true : false), serverCreateTime);
					int nofBins = cw.dis.readInt();
                    for (int i = 0; i < nofBins; i++) 
                    {
                        String key = cw.dis.readUTF();
						int nofFields=cw.dis.readInt();

                        ThinTimeBin newTimeBin = null;
                        // Exactly one field gets the compact bin, which rejects setting any other
                        // field name. Zero or several fields get the Hashtable bin, which is empty
                        // when there are zero.
                        if (nofFields == 1) // single value?
                          newTimeBin = readSingleFieldTimeBin(cw, fieldNameMap);
                        else
                          newTimeBin =	readMultiFieldTimeBin(cw, nofFields, tbg, fieldNameMap);
                        // A key repeated in the reply replaces the bin read earlier.
                        tbg.setThinTimeBin(key, newTimeBin);
                    }
                }
            } 
			
            cw.closeAll();
            cw = null;
            return tbg;
        } catch (IOException e) {
            if (verbose >= 10) {
                e.printStackTrace();
            } else if (verbose > 0) {
                System.err.println(e.getMessage());
            }
            if(cw != null) cw.closeAll();
            throw e;
        }
    }

  
  /**
   * Reads one UTF name and returns the first String seen that equals it, adding the name to
   * fieldNameMap if it is new.
   */
  public String readFieldName(ConnectionWrap cw, Hashtable fieldNameMap) 
  	  throws IOException
	  {
        String name = cw.dis.readUTF();   // fetch from stream
		String storedFieldName = (String) fieldNameMap.get(name);  // look in hash table, if avaliable return shared string
		if (storedFieldName == null) 
		{
			storedFieldName = name;
			fieldNameMap.put(storedFieldName, storedFieldName);
		}
		return storedFieldName;
	  }
	  
  /**
   * Reads nofFields name/value pairs. A repeated name keeps the value read last.
   */
  public ThinTimeBin readMultiFieldTimeBin(ConnectionWrap cw, int nofFields, ThinTimeBinGroupImpl tbg, Hashtable fieldNameMap)
        throws IOException 
	  { 
        // create multi value time bin
        ThinTimeBinImpl newTimeBin = new ThinTimeBinImpl(tbg);
		for (int f = 0; f < nofFields; f++) 
		{
            String name = readFieldName(cw, fieldNameMap);
            String value = cw.dis.readUTF();
            newTimeBin.setField(name, value);
        }
		return newTimeBin;
	  }
	  
  public ThinTimeBin  readSingleFieldTimeBin(ConnectionWrap cw, Hashtable fieldNameMap)
        throws IOException 
	  { 
        String fieldName = readFieldName(cw, fieldNameMap);
        String value = cw.dis.readUTF();
        ThinTimeBin bin = (ThinTimeBin)new ThinTimeBinSingleValue(fieldName,value);
		return bin;
	  }

   /**
    * List currently active analyzers on the server.
    * @return An array of strings with the names of the active analyzers..
    */
    @Override
    public String[] listAnalyzers() throws Exception 
	{
        Vector names = new Vector();
        ConnectionWrap cw = null;
        try 
		{
            Hashtable params = new Hashtable();
            params.put("op", "listanalyzers");

            cw = getServerConnection(params);
            if(cw==null)
            	return null;
			// handleProtocolAndResult throws a plain Exception for a wrong version or a failed
			// result, and that turns into a null return here. IOExceptions go on to the outer
			// catch and are rethrown.
			try
			{
				handleProtocolAndResult(cw.dis, "listanalyzers", 1);
			}
			catch (Exception e)
			{
				if (e instanceof IOException)
					throw (IOException) e;
				return null;
			}
            // The reply body is an int count followed by that many UTF analyzer names.
            int n = cw.dis.readInt();
            for (int i = 0; i < n; i++) 
            {
                names.addElement(cw.dis.readUTF());
            }
            cw.closeAll();
            return (String[])names.toArray(new String[0]);
        } catch (IOException e) {
            if (verbose >= 10) {
                e.printStackTrace();
            } else if (verbose > 0) {
                System.err.println(e.getMessage());
            }
            if(cw != null) cw.closeAll();
            throw e;
        }
		finally
		{
            if (cw != null) cw.closeAll();
		}
    }

	/**
	 * Consumes the protocol and result ints, so on success the stream is positioned at the
	 * payload. A version mismatch or a result other than 1 throws a plain Exception carrying the
	 * server's error text when one follows. If none follows, EOF keeps the generic text.
	 */
	private void handleProtocolAndResult(DataInputStream dis, String operation, int expectedVersion)  throws Exception
	{
		String msg=null;
		int protocol = dis.readInt();
		if (expectedVersion !=protocol) 
		{
			msg="Expected protocol version for '"+ operation +"' to be "+ expectedVersion + ", was "+protocol +".";
			if(verbose > 0) System.err.println(msg);
			throw new Exception(msg);
		}
        int result = dis.readInt();
		if (1 != result) 	
		{
			msg="Unknown error for '"+operation+"'.";
			try
			{
				msg="Operation '"+operation+"', returned errror: "+dis.readUTF();
			}
			catch (EOFException ee)
			{
			}
			if(verbose > 0) System.err.println(msg);
			throw new Exception(msg);
		}
	}
   /**
    * Enqueues a message to the server for processing. 
    * @param message The com.dorvavia.statistics.message.Msg to process, e.g.
    *     com.dorvavia.statistics.message.logging.LogMsg.
    * @return TRUE if the message was succesfully added to server queue,
    */
	@Override
	public boolean enqueueMessage(LogMsg message) throws Exception 
	{
		// A null message returns false without contacting the server.
		if (null == message) 
		{
			return false;
		}
		ConnectionWrap cw = null;
		try 
		{
			Hashtable params = new Hashtable();
			params.put("op", "enqueuemessage");
			cw = getServerConnection(params, false);
			if(cw==null)
			{
				throw new IOException("Could not get server connection.");
			}
			
			// The message follows the parameters on the same stream: first its class name, then
			// its own encoding.
			cw.dos.writeUTF(message.getClass().getName());
			message.write(cw.dos);
			cw.dos.flush();
			if (cw.dis == null)
			{
				cw.dis = new DataInputStream(cw.conn.getInputStream());
			}
			handleProtocolAndResult(cw.dis, "enqueuemessage", 1);
			// After a successful header the server sends a boolean, returned as is.
			return cw.dis.readBoolean();
		} catch (IOException e) 
		{
			if (verbose >= 10) 
			{
				e.printStackTrace();
			} 
			else if (verbose > 0) 
			{
				System.err.println(e.getMessage());
			}
			throw e;
		} 
		finally 
		{
			if (null != cw) 
			{
				cw.closeAll();
			}
		}
	}

	/**
     * Sends a ping
     */
    @Override
    public void ping() throws Exception 
	{
        ConnectionWrap cw = null;
        try 
		{
            Hashtable params = new Hashtable();
            params.put("op", "ping");
            cw = getServerConnection(params);
            if(cw==null)
            {
                throw new IOException("Could not get server connection.");
            }
            // Returning normally is the success signal. A wrong protocol or result throws.
            handleProtocolAndResult(cw.dis, "ping", 1);
        } 
		catch (IOException e) 
		{
            if (verbose >= 10) 
			{
                e.printStackTrace();
            } 
			else if (verbose > 0) 
			{
                System.err.println(e.getMessage());
            }
            throw e;
        }
		finally 
		{
            if (null != cw) 
			{
                cw.closeAll();
            }
        }
    }

	
}
