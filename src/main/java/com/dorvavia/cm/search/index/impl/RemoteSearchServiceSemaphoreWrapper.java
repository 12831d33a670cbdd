/*
 * Limits concurrent searches with an AlterableFIFOSemaphore. Each search waits through
 * tryAcquireWait, runs on the wrapped service only when it gets a permit, and releases that permit
 * in a finally block whatever the outcome. When no permit is granted, the call logs a warning with
 * the semaphore's timeout and permit count and throws ServiceTemporarilyOverloadedException. An
 * interrupt while waiting becomes a RemoteException. getSearchable and toString bypass the
 * semaphore.
 */
package com.dorvavia.cm.search.index.impl;

import com.dorvavia.cm.search.index.search.RemoteSearchService;
import com.dorvavia.cm.search.index.search.SearchResult;
import com.dorvavia.cm.search.index.search.ServiceTemporarilyOverloadedException;
import com.dorvavia.common.concurrent.AlterableFIFOSemaphore;
import com.dorvavia.common.logging.LogUtil;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.search.Filter;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Searchable;
import org.apache.lucene.search.Sort;

public class RemoteSearchServiceSemaphoreWrapper implements RemoteSearchService {
	private RemoteSearchService _wrapped;
	/**
	 * Wrappers built with the same semaphore object share one permit limit.
	 */
	private AlterableFIFOSemaphore _available;
	
    private static final Logger LOG = LogUtil.getLog();

	public RemoteSearchServiceSemaphoreWrapper(RemoteSearchService wrapped, AlterableFIFOSemaphore available) {
		_wrapped = wrapped;
		_available = available;
	}
	
	/**
	 * Replaces the delegate while keeping the same semaphore.
	 */
	public void setWrapped(RemoteSearchService wrapped) {
		synchronized (this) {
			_wrapped = wrapped;
		}
	}

	public SearchResult search(Query query, Filter filter, Sort sort) throws IOException, RemoteException {
		boolean permit = false;
		try {
			SearchResult result = null;
			// The assignment inside the condition records whether a permit was taken, so finally
			// releases only an acquired permit; releasing after a refusal would add a permit the
			// pool never lent.
			if (permit = _available.tryAcquireWait()) 
				result = _wrapped.search(query, filter, sort);
			else {
				String msg = "Search thread exceeded maximum available permits (timeout set to " + _available.getTimeout() + " ms, total permits to share " + _available.getMaxPermits() + ")";
				LOG.log(Level.WARNING, msg);
				throw new ServiceTemporarilyOverloadedException(msg);
			}
			return result;
		}
		catch (IOException e) {
			throw e;
		} 
		catch (InterruptedException e) {
			// Interrupted while waiting, the assignment never completed, so permit is still false
			// and finally releases nothing.
			throw new RemoteException("Search thread was interrupted.", e);
		} 
		finally {
			if (permit)
				_available.release();
		}
	}

	public SearchResult search(Query query, Filter filter, Sort sort, int limit, int offset) throws IOException, RemoteException {
		boolean permit = false;
		try {
			SearchResult result = null;
			if (permit = _available.tryAcquireWait())
				result = _wrapped.search(query, filter, sort, limit, offset);
			else {
				String msg = "Search thread exceeded maximum available permits (timeout set to " + _available.getTimeout() + " ms, total permits to share " + _available.getMaxPermits() + ")";
				LOG.log(Level.WARNING, msg);
				throw new ServiceTemporarilyOverloadedException(msg);
                     }
			return result;
		}
		catch (IOException e) {
			throw e;
		} 
		catch (InterruptedException e) {
			throw new RemoteException("Search thread was interrupted.", e);
		} 
		finally {
			if (permit)
				_available.release();
		}
	}

	public Searchable getSearchable() throws IOException, RemoteException {
		return _wrapped.getSearchable();
	}
	
	public String toString() {
		return _wrapped.toString();
	}
}
