/*
 * Status helpers for module controls and containers. They apply the inherited isConnected and
 * isServing code tests to the current code of a control or to the requested code of a container.
 * They also set or clear bit 1 and bit 0x100 of a status code, which the setters treat as
 * connected and serving.
 */
package com.dorvavia.service.management.standard;

import com.dorvavia.management.ServiceStatusUtil;
import com.dorvavia.service.management.api.ModuleContainer;
import com.dorvavia.service.management.api.ModuleControl;

/** Provides utility methods for instances of Status. */
public final class ModuleStatusUtil extends ServiceStatusUtil
{
	/** Avoid instantiation.*/
	private ModuleStatusUtil()
	{		
	}

	
	public static boolean isConnected(ModuleControl moduleControl)
	{
		return isConnected(moduleControl.getStatusCode());
	}
	
	public static boolean isServing(ModuleControl moduleControl)
	{
		return isServing(moduleControl.getStatusCode());
	}
	
	public static boolean isRequestedConnected(ModuleContainer moduleContainer)
	{
		return isConnected(moduleContainer.getRequestedStatusCode());
	}
	
	public static boolean isRequestedServing(ModuleContainer moduleContainer)
	{
		return isServing(moduleContainer.getRequestedStatusCode());
	}


	public static boolean needsConnect(ModuleContainer moduleContainer) 
    {
        // True only when the container asks to be connected but its current code does not test as
        // connected, meaning a connect is still pending.
        return isRequestedConnected(moduleContainer) && !isConnected(moduleContainer);
    }
    
    public static boolean needsStartServing(ModuleContainer moduleContainer)
    {
        return isRequestedServing(moduleContainer) && !isServing(moduleContainer);
    }
    
    public static int setConnected(int statusCode, boolean isConnected) {
    	if (isConnected) {
    		// Example: setConnected(0x100, true) gives 0x101, and setConnected(0x101, false) gives
    		// 0x100; all other bits keep their values.
    		return statusCode | 1;
    	} else {
    		return statusCode & ~1;
    	}
    }
    
    public static int setServing(int statusCode, boolean isServing) {
    	if (isServing) {
    		return statusCode | 0x100;
    	} else {
    		return statusCode & ~0x100;
    	}
    }
}
