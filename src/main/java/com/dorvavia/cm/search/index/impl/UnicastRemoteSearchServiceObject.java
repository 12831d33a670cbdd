/*
 * Exposes a RemoteSearchService over RMI by extending UnicastRemoteObject, which exports the
 * object on a given port. Every remote call is forwarded unchanged to the wrapped service.
 */
package com.dorvavia.cm.search.index.impl;

import com.dorvavia.cm.search.index.search.RemoteSearchService;
import com.dorvavia.cm.search.index.search.SearchResult;
import com.dorvavia.common.logging.LogUtil;

import java.io.IOException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.logging.Logger;

import org.apache.lucene.search.Filter;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Searchable;
import org.apache.lucene.search.Sort;

public class UnicastRemoteSearchServiceObject extends
        UnicastRemoteObject implements RemoteSearchService {

    private RemoteSearchService _wrapped;
    private static final Logger LOG = LogUtil.getLog();

    /**
     * Package-private, so only classes in this package can create it. The call to super exports
     * the object while it is being built, and that export can throw RemoteException.
     */
    UnicastRemoteSearchServiceObject(int port, RemoteSearchService wrapped)
            throws RemoteException {
        super(port);
        _wrapped = wrapped;
    }

    @Override
    public SearchResult search(Query query, Filter filter, Sort sort)
            throws IOException, RemoteException {
        return _wrapped.search(query, filter, sort);
    }

    @Override
    public SearchResult search(Query query, Filter filter, Sort sort, int limit, int offset)
    		throws IOException, RemoteException {
    	return _wrapped.search(query, filter, sort, limit, offset);
    }
    
    /**
     * Returns whatever the wrapped service supplies.
     */
    @Override
    public Searchable getSearchable() throws IOException, RemoteException {
        return _wrapped.getSearchable();
    }

    /**
     * Reports the wrapped service's text instead of UnicastRemoteObject's description of the
     * remote reference.
     */
    @Override
    public String toString() {
        return _wrapped.toString();
    }
}
