package com.dorvavia.statistics.thinclient;

import com.dorvavia.statistics.thinclient.impl.ThinManagerImpl;
import com.dorvavia.statistics.thinclient.impl.ThinRemoteSupportHTTPImpl;
import com.dorvavia.statistics.thinclient.impl.ThinRemoteSupportSocketImpl;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Calendar;

/**
 * Utility factory for creating a thin manager communicating with the server side.
 * 
 *
 */
@PublicApi
public class ThinManagerHTTPFactory {

    /**
     * Creates a thin manager on default socket transport connection.
     */
    public static ThinManager createThinManager(String serverUrl, long allowedOldness, int maxGroups, Calendar calendar) {
        // Despite the class name, this form uses the socket transport. The serverUrl string is
        // handed to the socket support as it is.
        return new ThinManagerImpl(new ThinRemoteSupportSocketImpl(serverUrl), allowedOldness, maxGroups, calendar);
    }
    
    /**
     * Creates a thin manager connecting on HTTP GET transport, i.e. on a running http reader.
     * 
     * @param serverUrl the http url of the server; the path will depend on the server implementation
     * trying to connect to.
     */
    public static ThinManager createThinManagerUsingHTTPGet(String serverUrl, long allowedOldness, int maxGroups, Calendar calendar) {
        // Only this method uses HTTP GET.
        return new ThinManagerImpl(new ThinRemoteSupportHTTPImpl(serverUrl), allowedOldness, maxGroups, calendar);
    }

    /**
     * Creates a thin manager on a socket transport. The port must be open for the thin manager service
     * on the server side that you are trying to connect to.
     *
     */
    public static ThinManager createThinManagerUsingSocket(String serverHostname, int serverPort, long allowedOldness, int maxGroups, Calendar calendar) {
        // Host and port are passed separately rather than as a URL string. The cache arguments
        // mean the same in all three methods.
        return new ThinManagerImpl(new ThinRemoteSupportSocketImpl(serverHostname, serverPort), allowedOldness, maxGroups, calendar);
    }

}
