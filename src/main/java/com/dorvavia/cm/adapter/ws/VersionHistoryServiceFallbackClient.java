/*
 * Builds a version history from the latest content alone, for adapters configured without a
 * version history service.
 */
package com.dorvavia.cm.adapter.ws;

public class VersionHistoryServiceFallbackClient implements VersionHistoryService
{
    private final ContentServiceClient contentService;

    public VersionHistoryServiceFallbackClient(ContentServiceClient contentService)
    {
        this.contentService = contentService;
    }

    @Override
    public WebServiceVersionHistory fetch(String id)
    {
        WebServiceContent fetch = contentService.fetch(id, null);
        
        // A new WebServiceVersionHistory already holds a metadata object and an empty list, so
        // both can be filled directly.
        WebServiceVersionHistory history = new WebServiceVersionHistory();
        
        history.metadata.creationTime = fetch.meta.originalCreationTime;
        history.metadata.latestVersion = fetch.meta.latestVersion;
        
        // The only version listed is the latest one, with its modification time used as the commit
        // time.
        history.versions.add(new WebServiceVersionInfo(fetch.version, fetch.meta.modificationTime));
        
        return history;
    }

}
