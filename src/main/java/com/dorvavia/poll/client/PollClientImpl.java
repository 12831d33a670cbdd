/*
 * Poll client component built on the thin client base, starting from a default poll server URL.
 * getPollManager, under the state-change mutex, requires the running state and on its first call
 * builds a PollManagerImpl from the thin manager, a time resolution on that manager's calendar and
 * the thin remote support, then registers the manager's statistics as a managed bean; later calls
 * return the same instance. The init and destroy hooks add nothing.
 */
package com.dorvavia.poll.client;

import com.dorvavia.application.ApplicationNotRunningException;
import com.dorvavia.application.management.StandardDescriptiveManagedBean;
import com.dorvavia.management.DetailLevel;
import com.dorvavia.poll.client.impl.PollManagerImpl;
import com.dorvavia.statistics.thinclient.ThinManager;
import com.dorvavia.statistics.thinclient.impl.ThinClientACImpl;
import com.dorvavia.statistics.time.TimeResolution;

/**
 * Thin client implementation behind the poll client component.
 */
public class PollClientImpl 
	extends ThinClientACImpl
{
    
    private PollManagerImpl _pollManager;
    
    public PollClientImpl( String moduleName, String componentName)
    {
    	super( moduleName,
    		   componentName,
    		   "Will always be serving when initialized, "
               + "serving poll results from cache if disconnected.",
    		   new PollServerUrl() );
    }
    
    public PollManager getPollManager()
        throws ApplicationNotRunningException
    {
        // The null check sits inside this lock, so two concurrent first calls cannot both build a
        // manager and register a second statistics bean.
        synchronized(getStateChangeMutex()) {
            ensureStateRunning();

            // created lazily on first use
            if(_pollManager == null) {
                ThinManager manager;
    
                manager = getThinManager();

                TimeResolution resolution = 
                    new TimeResolution(6, manager.getCalendar());
                
                _pollManager = new PollManagerImpl(manager, resolution, getThinRemoteSupport());

                addManagedBean(new StandardDescriptiveManagedBean(null,
                					_pollManager.getStatistics(),
                					DetailLevel.INFO,
                					null,
                					"PollStatistics"));
            }

            return _pollManager;
        }
    }

	@Override
	protected void doInitAfterThinInit() 
	{
		//We got no special init
	}

	@Override
	protected void doBeforeThinDestroy() 
	{
		//We got no special destroy
	}
}
