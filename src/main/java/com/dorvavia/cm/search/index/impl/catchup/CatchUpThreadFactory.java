package com.dorvavia.cm.search.index.impl.catchup;

import com.dorvavia.cm.client.CmClient;

/**
 * Factory which creates the thread that will perform the catch up of changes when needed.
 */
public class CatchUpThreadFactory  {
	private final CmClient cmClient;
	private final CatchUpAllIndicesFactory catchUpIndexServiceFactory;
	
	public CatchUpThreadFactory(CmClient cmClient, CatchUpAllIndicesFactory catchUpIndexServiceFactory) {
		this.cmClient = cmClient;
		this.catchUpIndexServiceFactory = catchUpIndexServiceFactory;
	}

	public CatchUpThread create() throws Exception {
		// The catch-up service is created here, before the thread runs, so a missing remote search
		// service fails now. The thread polls the CM server every 5000 ms.
		return new CatchUpThread(cmClient, this.catchUpIndexServiceFactory.create(), 5000); 
	}	
}
