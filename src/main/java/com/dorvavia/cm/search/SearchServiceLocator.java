/*
 * Looks up a RemoteSearchService by index name and lists the available index names; the lookup may
 * also throw ApplicationNotRunningException or IllegalArgumentException.
 */
package com.dorvavia.cm.search;

import com.dorvavia.application.ApplicationNotRunningException;
import com.dorvavia.cm.search.index.search.RemoteSearchService;
import com.dorvavia.management.ServiceNotAvailableException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface SearchServiceLocator
{
    public RemoteSearchService getRemoteSearchService(String name) throws ServiceNotAvailableException,
            ApplicationNotRunningException, IllegalArgumentException;
    
    public String[] getIndexNames() throws ServiceNotAvailableException;
}
