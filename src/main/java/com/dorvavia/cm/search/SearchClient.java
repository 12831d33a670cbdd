/*
 * Joins the search-service lookup with the ApplicationComponent contract, redeclaring
 * getRemoteSearchService and getIndexNames with the same signatures and exceptions as
 * SearchServiceLocator.
 */
package com.dorvavia.cm.search;

import com.dorvavia.application.ApplicationComponent;
import com.dorvavia.application.ApplicationNotRunningException;
import com.dorvavia.cm.search.index.search.RemoteSearchService;
import com.dorvavia.management.ServiceNotAvailableException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface SearchClient extends SearchServiceLocator, ApplicationComponent
{
    public RemoteSearchService getRemoteSearchService(String name)
            throws ServiceNotAvailableException, ApplicationNotRunningException, IllegalArgumentException;
    
    public String[] getIndexNames() throws ServiceNotAvailableException;
}
