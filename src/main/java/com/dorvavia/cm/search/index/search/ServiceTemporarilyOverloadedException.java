/*
 * RemoteException subtype declared by both search methods of RemoteSearchService, so callers can
 * catch an overloaded service separately from other remote failures.
 */
package com.dorvavia.cm.search.index.search;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.rmi.RemoteException;

@PublicApi
public class   ServiceTemporarilyOverloadedException extends RemoteException {

    private final static long serialVersionUID = 1L;

    public ServiceTemporarilyOverloadedException() {        
    }

    public ServiceTemporarilyOverloadedException(String s, Throwable cause) {
        super(s, cause);    
    }

    public ServiceTemporarilyOverloadedException(String s) {
        super(s);
    }
}
