package com.dorvavia.management;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Listener for receiving status changes.
 * 
 */
@PublicApi
public interface StatusChangeListener
{
    /**
     * Receives only the new status value, not the previous one.
     */
    void statusChange(int newStatus);
}
