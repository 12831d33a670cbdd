package com.dorvavia.application;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Interface for the ApplicationHeartbeatBean that is separated out for
 * easier testing.
 * 
 *
 */
@PublicApi
public interface NeedHeartbeat {
	
	/**
	 * This function will be called repeatedly by the application heartbeat daemon 
	 * as long as the application is running and serving.   
	 * 
	 * <p>Call to the implementation class of this interface
	 * must be very quick and return immediately, as there is only a single
     * thread dedicated to doing this. 
	 * </p>
	 * 
	 * @param time
	 * 			Current time.
	 */
	void heartbeat(long time);
}
