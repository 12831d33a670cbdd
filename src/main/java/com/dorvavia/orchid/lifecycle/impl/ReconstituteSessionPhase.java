/*
 * Restores session state for each request by delegating to a SessionHandler obtained from the
 * context's finder and shared across all requests through static fields.
 */
package com.dorvavia.orchid.lifecycle.impl;

import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.context.impl.OrchidContextImpl;
import com.dorvavia.orchid.context.impl.OrchidFinderBase;
import com.dorvavia.orchid.session.impl.SessionHandler;

import java.util.logging.Logger;

public class ReconstituteSessionPhase {


	protected final static String CLASS = ReconstituteSessionPhase.class.getName();

	protected static final Logger logger = Logger.getLogger(CLASS);

	private static final Object mutex = new Object();
	private static SessionHandler sessionHandler = null;
	
	/**
	 * Execute the phase. The session handler is looked up and initialized
	 * on the first call only.
	 */
	public static int execute(OrchidContext oc)
	{
		OrchidContextImpl orchidContext = (OrchidContextImpl)oc;
		
		// The lock lets at most one caller look up and initialize the handler, even under
		// concurrent first requests; the reconstituteSession call below runs outside the lock.
		synchronized (mutex)
		{
			if (sessionHandler == null)
			{
				sessionHandler = ((OrchidFinderBase)orchidContext.getOrchidFinder()).getSessionHandler();
				sessionHandler.init(orchidContext);
			}
		}
		int returnCode = sessionHandler.reconstituteSession(orchidContext);
		return returnCode;
	}
	
}
