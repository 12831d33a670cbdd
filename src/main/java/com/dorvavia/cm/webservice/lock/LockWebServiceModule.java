/*
 * Guice module that binds the CM client, plus the lock service, content service and CM server
 * taken from it, as fixed instances, so every injection point shares the same objects.
 */
package com.dorvavia.cm.webservice.lock;

import com.google.inject.Binder;
import com.google.inject.Module;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.cm.client.ReadOnlyCMServer;
import com.dorvavia.service.cm.api.content.ContentService;
import com.dorvavia.service.cm.api.lock.LockService;

public class LockWebServiceModule implements Module {
    private final CmClient _cmClient;

    public LockWebServiceModule(CmClient cmClient) {
        this._cmClient = cmClient;
    }

    @Override
    public void configure(Binder binder) {
        binder.bind(CmClient.class).toInstance(_cmClient);
        // The services are fetched once, when the injector is created, not once per request.
        binder.bind(LockService.class).toInstance(_cmClient.getContentRepository().getLockService());
        binder.bind(ContentService.class).toInstance(_cmClient.getContentRepository().getContentService());
        binder.bind(ReadOnlyCMServer.class).toInstance(_cmClient.getCMServer());
    }
}
