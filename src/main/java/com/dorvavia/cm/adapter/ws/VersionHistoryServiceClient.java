/*
 * Fetches a content item's version history as XML from a dedicated history service, used when the
 * adapter configuration names that URL.
 */
package com.dorvavia.cm.adapter.ws;

import com.sun.jersey.api.client.WebResource;

import java.util.concurrent.Callable;

public class VersionHistoryServiceClient extends AdapterServiceClient implements VersionHistoryService
{

    public VersionHistoryServiceClient(WebResource versionHistoryService)
    {
        super(versionHistoryService);
    }

    @Override
    public WebServiceVersionHistory fetch(final String id) {
        return handleErrors(new Callable<WebServiceVersionHistory>() {
            @Override
            public WebServiceVersionHistory call() throws Exception {
                // VersionHistoryServiceClient.this reaches the enclosing client's
                // resourceForContent from inside the anonymous Callable that handleErrors runs.
                return VersionHistoryServiceClient.this.resourceForContent(id).get(WebServiceVersionHistory.class);
            }
        });
    }

}
