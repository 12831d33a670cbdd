/*
 * Serializes LogMsg objects with Java object serialization and sends each one as a single UDP
 * datagram to a host and port. configure resolves the host. When it has both an address and a
 * nonzero port, it builds the byte buffer, the packet and a connected DatagramSocket. Otherwise it
 * marks the sender inactive, and message then drops everything. createUDPSender is the public way
 * to build one, and it fails early on an unresolvable host.
 */
package com.dorvavia.statistics.message.logging;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

@PublicApi
public class UDPLogMsgSenderBase extends LogMsgSender
{

	/** maximum UDP packet size is 64K */
	protected int DEFAULT_PACKET_BUFFER = 8 * 1024;

	protected DatagramSocket socket;
	protected DatagramPacket packet;
	protected ByteArrayOutputStream byteStream;
	private InetAddress address = null;
	private int port = -1;

	/**
	 * Set when configure finds no address or a zero port, after which message sends nothing.
	 */
	boolean inactive = false;

	
	protected UDPLogMsgSenderBase ()
	{
		//Do nothing
	}

	/** Create a new UDP logging sender, logging to the given port and host. */
	protected UDPLogMsgSenderBase(int port, String hostName) throws UnknownHostException {
    	configure(hostName, port);
    }

    public void configure (String hostName, int port)
    {
    	InetAddress address = null;
    	
        if(hostName != null)
            try {
                address = InetAddress.getByName(hostName);
            } catch (UnknownHostException e) {
                System.err.println("Couldn't find host to send messages to, not logging: " + e.getMessage());
            }

        this.port = port;
        
		// Example: a host that resolves with port 0, or a failed host lookup, gives inactive =
		// true and no socket.
		if (address != null  &&  port != 0)
			initLogSender(port, address);
		else
		{
			System.err.println("UDP message sender configured " +
					"with no destination, no messages will be sent");
			inactive = true;
		}    	
    }
    
    public static LogMsgSender createUDPSender (int  port, String  hostName) throws UnknownHostException
    {
    	UDPLogMsgSenderBase sender = new UDPLogMsgSenderBase ();
    	// The result is discarded; the lookup only makes an unknown host throw to the caller,
    	// since configure catches that exception itself.
    	InetAddress.getByName(hostName);
    	sender.configure(hostName, port);
    	return sender;
    }
    	

    // Initialize the logging structures
    // (uses buffer size DEFAULT_PACKET_BUFFER)
    private void initLogSender(int port, InetAddress address) {
        try {
            byteStream = new ByteArrayOutputStream(DEFAULT_PACKET_BUFFER);
            packet = new DatagramPacket(new byte[0], 0, address, port);
            socket = new DatagramSocket();
            socket.connect(address, port);
        } catch(Exception e) {
            System.err.println("Couldn't set up log sender, not logging: " + e.getMessage());
        }
    }

    // actually send a message on to our UDP-socket
    public synchronized void message(LogMsg msg) {
        try {
        	if (!inactive)
        	{
	            // Clears the bytes of the previous message; message is synchronized because this
	            // stream and the packet are shared between calls.
	            byteStream.reset();
	            // A fresh ObjectOutputStream per message writes a stream header into each
	            // datagram, so every datagram can be deserialized on its own.
	            ObjectOutputStream objectStream = new ObjectOutputStream(byteStream);
	            objectStream.writeObject(msg);
	            objectStream.close();
	            byte[] bytes = byteStream.toByteArray();
	            packet.setData(bytes);
	            packet.setLength(bytes.length);
	            socket.send(packet);
        	}
        } catch (Exception ex) {
        	// ignore
        }
    }
}
