/*
 * Builds the Jersey WebResource for one text-mining operation by joining a base URL with an
 * operation path, using a Client from the given provider. It fills in the fetchSingleton hook of
 * ObjectProviderSingleton.
 */
package com.dorvavia.textmining;

import com.dorvavia.common.cache.ObjectProvider;
import com.dorvavia.common.cache.ObjectProviderSingleton;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.WebResource;

public class TextMiningServiceProvider extends ObjectProviderSingleton<WebResource> {
    private final ObjectProvider<Client> clientProvider;
    private final String baseServiceUrl;
    private final String operationServiceUrl;
    
    public TextMiningServiceProvider(ObjectProvider<Client> clientProvider, String baseServiceUrl, String operationServiceUrl) {
        this.clientProvider = clientProvider;
        this.baseServiceUrl = baseServiceUrl;
        this.operationServiceUrl = operationServiceUrl;
    }

    @Override
    protected WebResource fetchSingleton() {
        Client client = clientProvider.fetch();
        
        return client.resource(baseServiceUrl + operationServiceUrl);
    }

}
