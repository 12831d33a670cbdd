/*
 * Combines several status-transition callbacks into one, so a single module control can drive all
 * of them. Each hook walks the registered set under its lock and calls the same hook on every
 * member in turn, and the combined result is true only if every callback it reached returned true.
 */
package com.dorvavia.service.management.standard;

import com.dorvavia.service.management.api.ModuleControlStatusTransitionCallbacks;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class AggregatingStatusTransitionCallbacks implements ModuleControlStatusTransitionCallbacks {

	/**
	 * A HashSet, so a callback equal to one already added is kept only once and the call order is
	 * unspecified; the set itself is the lock for adds and walks.
	 */
	protected Set callbacks = new HashSet();

	public void addCallback(ModuleControlStatusTransitionCallbacks callback){
		synchronized (callbacks) {
			callbacks.add(callback);
		}
	}

	public boolean onConnect() throws Exception {
		boolean success = true;
		synchronized(callbacks){
			// The success test in the loop condition ends the walk at the first false. An
			// exception from a callback leaves the rest uncalled and propagates to the caller, and
			// an empty set yields true.
			for(Iterator it = callbacks.iterator(); success && it.hasNext();){
				ModuleControlStatusTransitionCallbacks callback = (ModuleControlStatusTransitionCallbacks) it.next();
				success &= callback.onConnect();
			}
		}
		return success;
	}

	public boolean onDisconnect() throws Exception {
		boolean success = true;
		synchronized(callbacks){
			for(Iterator it = callbacks.iterator(); success && it.hasNext();){
				ModuleControlStatusTransitionCallbacks callback = (ModuleControlStatusTransitionCallbacks) it.next();
				success &= callback.onDisconnect();
			}
		}
		return success;
	}

	public boolean onStartServing() throws Exception {
		boolean success = true;
		synchronized(callbacks){
			for(Iterator it = callbacks.iterator(); success && it.hasNext();){
				ModuleControlStatusTransitionCallbacks callback = (ModuleControlStatusTransitionCallbacks) it.next();
				success &= callback.onStartServing();
			}
		}
		return success;
	}

	public boolean onStopServing() throws Exception {
		boolean success = true;
		synchronized(callbacks){
			for(Iterator it = callbacks.iterator(); success && it.hasNext();){
				ModuleControlStatusTransitionCallbacks callback = (ModuleControlStatusTransitionCallbacks) it.next();
				success &= callback.onStopServing();
			}
		}
		return success;
	}
}
