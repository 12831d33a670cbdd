/*
 * Builds a TextMiningClient for a base URL from two service providers, one for annotation and one
 * for adding entities, that share a single ClientProvider instance.
 */
package com.dorvavia.textmining;

public class TextMiningClientFactory {
    public TextMiningClient create(String baseServiceUrl) {
        ClientProvider clientProvider = new ClientProvider();
        
        TextMiningServiceProvider annotationServiceProvider = new TextMiningServiceProvider(clientProvider, 
                baseServiceUrl, "/resources/metadata/annotation");
        
        TextMiningServiceProvider addEntityServiceProvider = new TextMiningServiceProvider(clientProvider,
                baseServiceUrl, "/resources/metadata/add-entity");        
        
        return new TextMiningClient(annotationServiceProvider.fetch(), addEntityServiceProvider.fetch());
    }
}
