/*
 * Turns the "ip" field of a log message into a host name by reverse lookup through InetAddress and
 * stores it in the field cache as "hostname". Lookups by string go through one static map shared
 * by every instance, and the map is emptied completely once it grows past DEFAULT_CACHE_SIZE
 * entries. Any lookup failure returns null, and nothing is then cached.
 */
package com.dorvavia.statistics.util;

import com.dorvavia.statistics.GenericConfiguration;
import com.dorvavia.statistics.message.LogMsgComputerGeneric;
import com.dorvavia.statistics.message.logging.LogMsg;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.HashMap;

/**
 * Computes hostname from ip.
 */
public class IpToName extends LogMsgComputerGeneric {
    public static final int DEFAULT_CACHE_SIZE = 10000;
    /**
     * Maps IP string to host name for every instance in the JVM.
     */
    protected static HashMap cache = new HashMap(DEFAULT_CACHE_SIZE);
    
    public IpToName() {
    }
    
    public IpToName(GenericConfiguration config) {
    	super(config);
    }
        
    public Object compute(String fieldName, LogMsg logMsg) throws NoSuchFieldException {
    	String ipStr = logMsg.getFieldAsString("ip");
    	String host = toHost(ipStr);
    	// null means the lookup threw. In that case the hostname field is left unset.
    	if (host != null) {
    		logMsg.setFieldCache("hostname", host);
    	}
    	return host;
    }
    
    public static String toHost(String ip) {
        try {
            String name = (String) cache.get(ip);
            if (null != name) {
                return name;
            }
            InetAddress iAddr = InetAddress.getByName(ip);
            // InetAddress.getHostName returns the textual address when reverse lookup fails, so
            // such IPs are cached as their own literal.
            name = iAddr.getHostName();
            cache.put(ip, name);
            // The clear runs after the put, so the newly added entry is dropped too. The map never
            // holds more than 10001 entries.
            if (cache.size() > DEFAULT_CACHE_SIZE) {
            	cache.clear();
            }
            return name;
        } catch (Exception ignore) {
            return null;
        }
    }    
    
    /**
     * Has no cache. An array of illegal length makes getByAddress throw, and the method returns
     * null.
     */
    public static String toHost(byte[] ip) {
        try {
            InetAddress iAddr = InetAddress.getByAddress(ip);
            return iAddr.getHostName();
        } catch (Exception ignore) {
            return null;
        }
    }
    

    /**
     * Resolves two sample addresses, then the addresses read from stdin.
     */
    public static void main(String argv[]) {
        System.out.println("172.31.255.205 --> " + toHost("172.31.255.205"));
        System.out.println("203.0.113.101 --> " + toHost("203.0.113.101"));
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
            while( true ) {
                String line = br.readLine();

                if( null == line ) 
                {
                    break;
                }

                System.out.print( line + " --> ");
                System.out.flush();
                System.out.println(toHost(line));
                System.out.flush();
            }         
        } catch( Exception e ) {
            e.printStackTrace();
        }
    }
}
