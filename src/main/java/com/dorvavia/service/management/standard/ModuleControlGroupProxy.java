/*
 * Presents a group of module controls as one control: status queries combine the answers of the
 * members, and each lifecycle command is applied to every member in turn. Members are fetched from
 * the group provider on each call, through its module-control iterator for commands and status and
 * through its container iterator for realization. A volatile flag suppresses status-change events
 * while a group command runs, so that statusChange calls arriving in that time do not each fire an
 * event. A single event is fired when the command finishes.
 */
package com.dorvavia.service.management.standard;

import com.dorvavia.management.StatusChangeListener;
import com.dorvavia.service.management.api.ModuleContainer;
import com.dorvavia.service.management.api.ModuleContainerGroupProvider;
import com.dorvavia.service.management.api.ModuleControl;

import java.util.Iterator;

public class ModuleControlGroupProxy extends AbstractModuleControl
	implements StatusChangeListener
{
	protected ModuleContainerGroupProvider _group; 
	
	/** Switched off during our status change to avoid double firing status change events. */
	private volatile boolean _fireStatusChange;
	
	public ModuleControlGroupProxy(
		ModuleContainerGroupProvider group)
		throws Exception
	{
		_group = group;
		_fireStatusChange = true;
	}
	
	/**
	 * Returns null instead of propagating a constructor exception, so callers must check for null.
	 */
	public static ModuleControlGroupProxy getInstance(ModuleContainerGroupProvider group) {
		try {
			return new ModuleControlGroupProxy(group);
		} catch (Exception e) {
			return null;
		}
	}
	
	public void statusChange(int statusCode)
	{
		fireStatusChange();
	}
	
	/**
	 * Returns the least of the status from our group of moduleContainers.
	 */
	public int getStatusCode()
	{
		// Starts from 257 (0x101), which has both the bits that ModuleStatusUtil sets for
		// connected and serving, then ANDs in the code of each member. Example: members with 0x101
		// and 0x001 give 0x001, which is connected but not serving. An empty group yields 257.
		int statusCode = 257;
		Iterator i = _group.getModuleControlIterator();
		while(i.hasNext())
		{
			ModuleControl mc = (ModuleControl) i.next();
			int memberStatus = mc.getStatusCode();
			// assume that no "sensible" ConnectedServing flag is
			// introduced, so the status with its least
			// component is returned.
			statusCode &= memberStatus;
			// Once the result is zero, no later AND can set a bit, so the remaining members are
			// skipped.
			if (statusCode == 0)
				break;
		}
		return statusCode;
	}
	
    public boolean needsConnectToServe() {
    	boolean connectionRequired = false;
		Iterator i = _group.getModuleControlIterator();
		// Stops at the first member that needs a connection; an empty group gives false.
		for (; !connectionRequired && i.hasNext(); ) {
    		ModuleControl mc = (ModuleControl) i.next();
    		connectionRequired |= mc.needsConnectToServe();
		}
		return connectionRequired;
	}

	/**
	 * Connects all the group members.
	 */ 
    public int connect()
    {
    	// Events stay off while members change; the finally block restores the flag and fires one
    	// event even if a member throws.
    	_fireStatusChange = false;
    	try {
			Iterator i = _group.getModuleControlIterator();
			while(i.hasNext())
			{
				ModuleControl mc = (ModuleControl) i.next();
				mc.connect();
			}
			// Computed after every member has been told to connect, so the code reflects their new
			// states.
			return getStatusCode();
    	} finally {
    		_fireStatusChange = true;
    		fireStatusChange();
    	}		
    }

	/** 
	 * Disconnects all the group members.
	 */
    public int disconnect()
    {
    	// Same suppression pattern as connect: one event is fired after all members are
    	// disconnected.
    	_fireStatusChange = false;
    	try {
			Iterator i = _group.getModuleControlIterator();
			while(i.hasNext())
			{
				ModuleControl mc = (ModuleControl) i.next();
				mc.disconnect();
			}
    		return getStatusCode();
    	} finally {
    		_fireStatusChange = true;
    		fireStatusChange();
    	}
    }

    /**
     * Calls startServing for each group member.
     */
    public int startServing()
    {
    	// Same suppression pattern: one event is fired after every member has been asked to start
    	// serving.
    	_fireStatusChange = false;
    	try {
			Iterator i = _group.getModuleControlIterator();
			while(i.hasNext())
			{
				ModuleControl mc = (ModuleControl) i.next();
				mc.startServing();
			}
			return getStatusCode();
    	} finally {
    		_fireStatusChange = true;
    		fireStatusChange();
    	}
    }
    
    public int stopServing()
    {
    	// Same suppression pattern: one event is fired after every member has been asked to stop
    	// serving.
    	_fireStatusChange = false;
    	try {
			Iterator i = _group.getModuleControlIterator();
			while(i.hasNext())
			{
				ModuleControl mc = (ModuleControl) i.next();
				mc.stopServing();
			}
			return getStatusCode();
    	} finally {
    		_fireStatusChange = true;
    		fireStatusChange();
    	}
    }

	// javadoc inherited
	public int realizeStatus() 
	{
		// Remembers whether any container was realized, so that no event fires when all of them
		// were already realized.
		boolean anythingDone = false;
		
		_fireStatusChange = false;
    	try 
    	{
    		Iterator iterator = _group.getModuleContainerIterator();
        
    		while (iterator.hasNext())
    		{
    			ModuleContainer moduleContainer =
                    (ModuleContainer) iterator.next();

    			// Only containers whose status is not yet realized are asked to realize it.
    			if (!moduleContainer.isStatusRealized()) {
    				moduleContainer.realizeStatus();
    				anythingDone = true;
    			}
    		}

    		return getStatusCode();
    	} finally {
    		_fireStatusChange = true;
    		if (anythingDone) {
    			fireStatusChange();
    		}
    	}
	}

	// javadoc inherited
	public boolean isStatusRealized() 
	{
		boolean realized = true;
		
		Iterator iterator 	= _group.getModuleContainerIterator();
        
		// Stops at the first unrealized container; an empty group counts as realized.
		while (realized && iterator.hasNext())
		{
			ModuleContainer moduleContainer =
                    (ModuleContainer) iterator.next();

			realized &= moduleContainer.isStatusRealized();
		}

		return realized;
	}
	
	@Override
	protected void fireStatusChange() {
		// While a group command holds the flag off, the base class is not asked to fire.
		if (_fireStatusChange) {
			super.fireStatusChange();
		}
	}
}
